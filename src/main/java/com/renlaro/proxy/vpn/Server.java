/*
 * Value holder naming a VPN server by its id string.
 */
package com.renlaro.proxy.vpn;

public final class Server {
    public final String id;

    public Server(String id) { this.id = id; }
}
