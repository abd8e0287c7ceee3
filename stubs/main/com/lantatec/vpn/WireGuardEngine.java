/*
 * Stand-in for the WireGuard engine, which no registry here serves: it takes the VPN interface and
 * the config and holds them until it is stopped. It moves no packets.
 */
package com.lantatec.vpn;

import android.os.ParcelFileDescriptor;

final class WireGuardEngine {
    static ParcelFileDescriptor tunnel;
    static TunnelConfig config;

    private WireGuardEngine() {}

    static synchronized void start(ParcelFileDescriptor tunnel, TunnelConfig config) {
        WireGuardEngine.tunnel = tunnel;
        WireGuardEngine.config = config;
    }

    static synchronized void stop() {
        tunnel = null;
        config = null;
    }
}
