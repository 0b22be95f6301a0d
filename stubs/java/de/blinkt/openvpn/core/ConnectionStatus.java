/*
 * Stand-in for ics-openvpn's de.blinkt.openvpn.core.ConnectionStatus (the OpenVPN engine is not rebuilt):
 * the connection levels the app's code and the engine stand-in use.
 */
package de.blinkt.openvpn.core;

/**
 * ics-openvpn defines more levels than these three.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_START,
    LEVEL_NOTCONNECTED
}
