/*
 * Builds the Android VPN interface from the profile currently selected in VpnApp and hands its
 * descriptor and config to WireGuardEngine. Each start command re-reads and re-parses the profile,
 * so a new selection replaces the running tunnel. The old engine and descriptor are shut down only
 * after the new interface exists. Revocation and destruction tear down the same way, and any
 * failure shows a toast and stops the service.
 */
package com.lantatec.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONObject;

/** 按当前选择的连接建立 VPN 接口，并交给 WireGuard 引擎。 */
public final class TunnelService extends VpnService {
    private ParcelFileDescriptor tunnel;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With nothing selected, profile is null, and the exception from getString is caught
        // below.
        JSONObject profile = ((VpnApp) getApplication()).profile;
        try {
            TunnelConfig config = TunnelConfig.parse(profile.getString("config"));
            Builder builder = new Builder().setSession(profile.optString("name", "VPN"));
            for (TunnelConfig.Cidr address : config.addresses) builder.addAddress(address.address, address.prefix);
            for (InetAddress server : config.dns) builder.addDnsServer(server);
            // Each peer's AllowedIPs become the interface routes.
            for (TunnelConfig.Peer peer : config.peers) for (TunnelConfig.Cidr route : peer.allowedIps) builder.addRoute(route.address, route.prefix);
            if (config.mtu > 0) builder.setMtu(config.mtu);
            ParcelFileDescriptor next = builder.establish();
            // establish returns null when the system gives no interface; this is turned into the
            // error path.
            if (next == null) throw new IllegalStateException("系统未建立 VPN 接口");
            // Happens only after establish succeeded, so a failed start leaves the current tunnel
            // running.
            shutdown();
            tunnel = next;
            WireGuardEngine.start(next, config);
        } catch (Exception error) {
            Toast.makeText(this, "无法建立隧道：" + error.getMessage(), Toast.LENGTH_LONG).show();
            stopSelf();
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override public void onRevoke() {
        shutdown();
        super.onRevoke();
    }

    @Override public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    private void shutdown() {
        WireGuardEngine.stop();
        // Close errors are ignored, and tunnel is nulled so a repeated shutdown does nothing more
        // to the descriptor.
        if (tunnel != null) try { tunnel.close(); } catch (IOException ignored) {}
        tunnel = null;
    }
}
