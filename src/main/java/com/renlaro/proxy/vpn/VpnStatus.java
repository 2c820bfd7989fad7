/*
 * Lifecycle states a VPN provider reports to its listeners.
 */
package com.renlaro.proxy.vpn;

public enum VpnStatus { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }
