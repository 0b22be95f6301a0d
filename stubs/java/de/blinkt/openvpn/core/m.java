/*
 * Stand-in for ics-openvpn's PRNGFixes (obfuscated as core.m; the code only ever calls it m).
 * It patched the random generator of old Android versions; there is nothing to fix here.
 */
package de.blinkt.openvpn.core;

public class m {

    /** PRNGFixes.apply(): nothing to do. */
    public static void a() {
    }
}
