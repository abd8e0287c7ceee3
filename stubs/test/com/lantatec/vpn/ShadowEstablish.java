/*
 * Stand-in for the phone's VPN device: under Robolectric Builder.establish() gives null, so this
 * shadow opens a real file descriptor (on /dev/null) as the interface. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.lantatec.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowEstablish {
    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
