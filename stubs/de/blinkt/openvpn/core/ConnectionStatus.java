// Stand-in for the OpenVPN library's connection levels.
package de.blinkt.openvpn.core;

/**
 * Lacks the library's LEVEL_WAITING_FOR_USER_INPUT and UNKNOWN_LEVEL.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_START,
    LEVEL_AUTH_FAILED
}
