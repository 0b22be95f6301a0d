/*
 * Stand-in for ics-openvpn's PasswordCache.
 * It keeps the passwords handed to the engine for a profile.
 */
package de.blinkt.openvpn.core;

import java.util.HashMap;
import java.util.Map;

public class PasswordCache {

    private static final Map<String, String> passwords = new HashMap<>();

    public static synchronized void setCachedPassword(String uuid, int type, String password) {
        passwords.put(uuid + ":" + type, password);
    }
}
