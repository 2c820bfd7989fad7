/*
 * Drives a single WireGuard tunnel through GoBackend and reports each status change to the
 * registered listeners. connect and disconnect set an intermediate status on the caller's thread,
 * then do the backend work on a single-thread executor. Each call stamps its task with a new
 * operationId so a task overtaken by a later call drops its result. The tunnel's state callback
 * turns a DOWN seen while connected into DISCONNECTED. A second scheduler sums per-peer byte
 * counters every second into the session totals.
 */
package com.renlaro.proxy.vpn;

import android.content.Context;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.Key;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Single-tunnel WireGuard provider backed by the WireGuard GoBackend. */
public final class WireGuardProvider implements VpnProvider {
    private static final String TAG = "RenlaroVpn";
    /**
     * A peer handshake counts as live only if it happened within the last 30 s.
     */
    private static final long HANDSHAKE_MAX_AGE_MS = 30_000;
    /**
     * Volatile so the unlocked first read in getInstance sees a fully constructed provider.
     */
    private static volatile WireGuardProvider instance;

    private final Context context;
    private final GoBackend backend;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService trafficExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Each background task captures this value at launch and acts on its outcome only while the
     * value is unchanged.
     */
    private volatile int operationId;
    private volatile VpnStatus status = VpnStatus.DISCONNECTED;
    private volatile long sessionRxBytes;
    private volatile long sessionTxBytes;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * One fixed tunnel identity shared by every backend call, so setState, getState and
     * getStatistics all address the same interface.
     */
    private final Tunnel tunnel = new Tunnel() {
        @Override public String getName() { return "renlaro"; }

        @Override public void onStateChange(State newState) {
            // Only reacts while CONNECTED. A DOWN during a failed connect or a requested
            // disconnect happens while CONNECTING or DISCONNECTING, so those paths are not
            // reported twice.
            if (newState == State.DOWN && status == VpnStatus.CONNECTED) {
                VpnGuardService.stop(context);
                update(VpnStatus.DISCONNECTED, null);
            }
        }
    };

    /**
     * The first caller creates the instance with its application context, and later calls return
     * that instance whatever context they pass.
     */
    public static WireGuardProvider getInstance(Context context) {
        WireGuardProvider current = instance;
        if (current != null) return current;
        synchronized (WireGuardProvider.class) {
            if (instance == null) instance = new WireGuardProvider(context.getApplicationContext());
            return instance;
        }
    }

    private WireGuardProvider(Context context) {
        this.context = context.getApplicationContext();
        backend = new GoBackend(this.context);
        try {
            // Reports CONNECTED if the backend already holds this tunnel UP; a read failure leaves
            // DISCONNECTED.
            if (backend.getState(tunnel) == Tunnel.State.UP) status = VpnStatus.CONNECTED;
        } catch (Exception error) {
            Log.e(TAG, "VPN_STATE_READ_ERROR", error);
        }
        // Samples start after 1 s and repeat every second from the same thread.
        trafficExecutor.scheduleAtFixedRate(this::sampleTraffic, 1, 1, TimeUnit.SECONDS);
    }

    @Override public void connect(VpnConfig config) {
        // Calls while CONNECTING or CONNECTED are ignored, but a connect from ERROR or
        // DISCONNECTING starts a new attempt.
        if (status == VpnStatus.CONNECTING || status == VpnStatus.CONNECTED) return;
        final int id = ++operationId;
        update(VpnStatus.CONNECTING, null);
        Log.i(TAG, "VPN_CONNECT_START server=" + config.server.id + " protocol=wireguard");
        executor.execute(() -> {
            try {
                sessionRxBytes = 0;
                sessionTxBytes = 0;
                Log.i(TAG, "VPN_CONFIG_LOADED");
                backend.setState(tunnel, Tunnel.State.UP, config.tunnelConfig);
                Log.i(TAG, "VPN_TUNNEL_STARTED");
                boolean handshakeOk = false;
                long connectStartedAt = System.currentTimeMillis();
                // Wait up to 10 s for a fresh peer handshake before marking CONNECTED.
                for (int i = 0; i < 20 && id == operationId; i++) {
                    Statistics stats = backend.getStatistics(tunnel);
                    for (Key key : stats.peers()) {
                        Statistics.PeerStats peer = stats.peer(key);
                        long last = peer == null ? 0 : peer.latestHandshakeEpochMillis();
                        long age = System.currentTimeMillis() - last;
                        // Rejects stale or future handshakes; with the attempt started at 100000
                        // ms, a handshake at 97000 passes (not before 95000) while one at 90000
                        // from an earlier session fails, and a null peer gives last 0 and fails.
                        if (last >= connectStartedAt - 5_000 && age >= 0 && age <= HANDSHAKE_MAX_AGE_MS) {
                            handshakeOk = true;
                            break;
                        }
                    }
                    if (handshakeOk) break;
                    Thread.sleep(500);
                }
                // A newer connect or disconnect has taken over, so this task leaves status and the
                // guard service alone.
                if (id != operationId) return;
                if (!handshakeOk) {
                    backend.setState(tunnel, Tunnel.State.DOWN, null);
                    throw new IllegalStateException("WireGuard handshake timeout");
                }
                Log.i(TAG, "VPN_CONNECTED");
                VpnGuardService.start(context);
                update(VpnStatus.CONNECTED, null);
            } catch (Exception error) {
                Log.e(TAG, "VPN_ERROR connect", error);
                // Best effort, so a failing teardown still lets status become ERROR below.
                try { backend.setState(tunnel, Tunnel.State.DOWN, null); } catch (Exception ignored) { }
                VpnGuardService.stop(context);
                if (id == operationId) update(VpnStatus.ERROR, "Не удалось подключиться");
            }
        });
    }

    @Override public void disconnect() {
        // Also accepts CONNECTING, where the new id ends the pending connect's polling loop at its
        // next check.
        if (status == VpnStatus.DISCONNECTING || status == VpnStatus.DISCONNECTED) return;
        final int id = ++operationId;
        update(VpnStatus.DISCONNECTING, null);
        executor.execute(() -> {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
                VpnGuardService.stop(context);
                Log.i(TAG, "VPN_DISCONNECT");
                if (id == operationId) update(VpnStatus.DISCONNECTED, null);
            } catch (Exception error) {
                Log.e(TAG, "VPN_ERROR disconnect", error);
                if (id == operationId) update(VpnStatus.ERROR, "Не удалось отключиться");
            }
        });
    }

    @Override public VpnStatus getStatus() { return status; }

    /** @return current session [rx, tx] bytes. */
    public long[] getSessionTraffic() { return new long[]{sessionRxBytes, sessionTxBytes}; }

    /**
     * Adds to a set rather than replacing, so several listeners can coexist and a duplicate is
     * stored once.
     */
    @Override public void setListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (listener != null) listeners.remove(listener);
    }

    @Override public void shutdown() {
    }

    /**
     * Listeners run on whichever thread changed the status: the caller, the executor or the
     * backend callback. A throwing listener is logged so the rest still run.
     */
    private void update(VpnStatus value, String message) {
        status = value;
        for (Listener listener : listeners) {
            try { listener.onStatusChanged(value, message); }
            catch (RuntimeException error) { Log.w(TAG, "VPN_LISTENER_ERROR", error); }
        }
    }

    private void sampleTraffic() {
        // Sampling runs only while a tunnel is wanted, so totals keep their last values after
        // disconnect.
        if (status != VpnStatus.CONNECTED && status != VpnStatus.CONNECTING) return;
        try {
            long rx = 0;
            long tx = 0;
            Statistics stats = backend.getStatistics(tunnel);
            for (Key key : stats.peers()) {
                Statistics.PeerStats peer = stats.peer(key);
                if (peer != null) {
                    rx += peer.rxBytes();
                    tx += peer.txBytes();
                }
            }
            // Sums across every peer, so two peers with 100 and 250 received bytes give 350,
            // clamped at zero.
            sessionRxBytes = Math.max(0, rx);
            sessionTxBytes = Math.max(0, tx);
        } catch (Exception error) {
            Log.d(TAG, "VPN_TRAFFIC_READ_SKIPPED", error);
        }
    }
}
