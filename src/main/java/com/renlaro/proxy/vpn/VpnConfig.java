package com.renlaro.proxy.vpn;

import com.wireguard.config.Config;

/** What connect needs: the chosen server and its WireGuard tunnel config. */
public final class VpnConfig {
    public final Server server;
    public final Config tunnelConfig;

    public VpnConfig(Server server, Config tunnelConfig) {
        this.server = server;
        this.tunnelConfig = tunnelConfig;
    }
}
