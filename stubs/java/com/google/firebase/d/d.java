/*
 * Stand-in for a piece of firebase-common (obfuscated name kept), which is not served. Only
 * com.google.firebase.d.b_2 (Firebase's own DefaultUserAgentPublisher, left in the tree) uses it. Called members only.
 */
package com.google.firebase.d;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** GlobalLibraryVersionRegistrar: the library versions registered at run time (none here). */
public class d {
    private static final d INSTANCE = new d();
    private final Set<e> versions = new HashSet<>();

    public static d b() {
        return INSTANCE;
    }

    public Set<e> a() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
