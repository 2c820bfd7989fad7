package com.renlaro.proxy.vpn;

/** A VPN protocol's side of the app: one tunnel, its status and the listeners of that status. */
public interface VpnProvider {
    void connect(VpnConfig config);

    void disconnect();

    VpnStatus getStatus();

    void setListener(Listener listener);

    void shutdown();

    interface Listener {
        void onStatusChanged(VpnStatus status, String message);
    }
}
