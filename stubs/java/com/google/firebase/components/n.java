/*
 * Stand-in for a piece of firebase-common (obfuscated name kept), which is not served. Only
 * com.google.firebase.d.b_2 (Firebase's own DefaultUserAgentPublisher, left in the tree) uses it. Called members only.
 */
package com.google.firebase.components;

/** Dependency: a component's need for the set of a type ({@link #b(Class)} = Dependency.setOf). */
public final class n {
    private final Class<?> type;

    private n(Class<?> type) {
        this.type = type;
    }

    public static n b(Class<?> type) {
        return new n(type);
    }
}
