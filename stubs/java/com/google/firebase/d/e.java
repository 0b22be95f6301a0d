/*
 * Stand-in for a piece of firebase-common (obfuscated name kept), which is not served. Only
 * com.google.firebase.d.b_2 (Firebase's own DefaultUserAgentPublisher, left in the tree) uses it. Called members only.
 */
package com.google.firebase.d;

/** LibraryVersion: a library's name ({@link #a()}) and version ({@link #b()}). */
public abstract class e {
    public abstract String a();

    public abstract String b();
}
