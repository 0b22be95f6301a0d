/*
 * Stand-in for a piece of firebase-common (obfuscated name kept), which is not served. Only
 * com.google.firebase.d.b_2 (Firebase's own DefaultUserAgentPublisher, left in the tree) uses it. Called members only.
 */
package com.google.firebase.components;

import java.util.Set;

/** ComponentContainer: the instances of a type registered as a set. */
public interface e {
    <T> Set<T> b(Class<T> type);
}
