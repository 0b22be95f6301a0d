/*
 * Stand-in for a piece of firebase-common (obfuscated name kept), which is not served. Only
 * com.google.firebase.d.b_2 (Firebase's own DefaultUserAgentPublisher, left in the tree) uses it. Called members only.
 */
package com.google.firebase.d;

import com.google.firebase.components.h;

/** The component factory that builds the user-agent publisher from a component container. */
public class c {
    public static h<g> a() {
        return b_2::access$3700;
    }
}
