/*
 * Stand-in for a piece of firebase-common (obfuscated name kept), which is not served. Only
 * com.google.firebase.d.b_2 (Firebase's own DefaultUserAgentPublisher, left in the tree) uses it. Called members only.
 */
package com.google.firebase.components;

/** ComponentFactory: builds a component's instance from the container. */
public interface h<T> {
    T a(e container);
}
