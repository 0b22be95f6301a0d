/*
 * Stand-in for ics-openvpn's PasswordCache (obfuscated as core.n; the code only ever calls it n).
 * It keeps the passwords handed to the engine for a profile.
 */
package de.blinkt.openvpn.core;

import java.util.HashMap;
import java.util.Map;

public class n {

    private static final Map<String, String> passwords = new HashMap<>();

    /** PasswordCache.setCachedPassword(uuid, type, password). */
    public static synchronized void a(String uuid, int type, String password) {
        passwords.put(uuid + ":" + type, password);
    }
}
