package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

/**
 * Stand-in for WireGuard's GoBackend, which is a device: the real one loads Android's native
 * libwg-go and needs a VPN interface, neither of which exists here. It keeps the one tunnel state of
 * the process and takes each peer that has an endpoint as handshaken the moment the tunnel came up.
 */
public final class GoBackend {
    private static Tunnel.State state = Tunnel.State.DOWN;
    private static Config config;
    private static long upAt;

    public GoBackend(Context context) { }

    public Tunnel.State getState(Tunnel tunnel) {
        synchronized (GoBackend.class) { return state; }
    }

    public void setState(Tunnel tunnel, Tunnel.State state, Config config) {
        synchronized (GoBackend.class) {
            GoBackend.state = state;
            GoBackend.config = config;
            upAt = System.currentTimeMillis();
        }
        tunnel.onStateChange(state);
    }

    public Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        synchronized (GoBackend.class) {
            if (state != Tunnel.State.UP) return stats;
            for (Peer peer : config.getPeers()) {
                // A peer without an endpoint cannot start a handshake. 92 and 148 bytes are the sizes
                // of the handshake response and initiation.
                if (peer.getEndpoint().isPresent()) stats.add(peer.getPublicKey(), 92, 148, upAt);
            }
        }
        return stats;
    }
}
