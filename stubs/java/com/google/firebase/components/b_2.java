/*
 * Stand-in for a piece of firebase-common (obfuscated name kept), which is not served. Only
 * com.google.firebase.d.b_2 (Firebase's own DefaultUserAgentPublisher, left in the tree) uses it. Called members only.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

/** Component: a type, its dependencies and its factory ({@link #a(Class)} = Component.builder). */
public final class b_2<T> {
    private final Class<T> type;
    private final List<n> dependencies;
    private final h<T> factory;

    private b_2(Class<T> type, List<n> dependencies, h<T> factory) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    public static <T> Builder<T> a(Class<T> type) {
        return new Builder<>(type);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final List<n> dependencies = new ArrayList<>();
        private h<T> factory;

        Builder(Class<T> type) {
            this.type = type;
        }

        /** add(Dependency) */
        public Builder<T> a(n dependency) {
            dependencies.add(dependency);
            return this;
        }

        /** factory(ComponentFactory) */
        public Builder<T> a(h<T> factory) {
            this.factory = factory;
            return this;
        }

        /** build() */
        public b_2<T> c() {
            return new b_2<>(type, dependencies, factory);
        }
    }
}
