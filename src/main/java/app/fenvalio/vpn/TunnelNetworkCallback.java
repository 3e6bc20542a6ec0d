/*
 * Restarts the tunnel on a background worker when the device moves to a different network while
 * the tunnel is active or being checked.
 */
package app.fenvalio.vpn;

import android.net.ConnectivityManager;
import android.net.Network;

class TunnelNetworkCallback extends ConnectivityManager.NetworkCallback {
    final Tunnel tunnel;

    TunnelNetworkCallback(Tunnel tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    public void onAvailable(Network network) {
        Network previous = tunnel.lastNetwork;
        tunnel.lastNetwork = network;
        // The first network seen is only recorded, and a repeat of the same network does nothing.
        if (previous == null || previous.equals(network)) return;
        // Переподключаемся, только если туннель работает или проверяется.
        if (!Tunnel.active && !Tunnel.checking) return;
        if (tunnel.worker.isShutdown()) return;
        int generation = tunnel.generation.incrementAndGet();
        Tunnel.checking = true;
        tunnel.show("Сеть изменилась · подключаемся заново");
        tunnel.worker.execute(() -> tunnel.reconnect(generation, false));
    }
}
