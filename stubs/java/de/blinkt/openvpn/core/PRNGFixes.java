/*
 * Stand-in for ics-openvpn's PRNGFixes.
 * It patched the random generator of old Android versions; there is nothing to fix here.
 */
package de.blinkt.openvpn.core;

public class PRNGFixes {

    /** Nothing to do. */
    public static void apply() {
    }
}
