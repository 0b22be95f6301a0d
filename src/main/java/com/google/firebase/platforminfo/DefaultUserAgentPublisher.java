/*
 * Builds a user-agent string from library name/version pairs. The set the component container
 * injects is joined once, when the publisher is constructed. Versions held by the global registrar
 * are joined again on each getUserAgent call and appended after it. component() declares the set
 * dependency and names create as the factory, so the container supplies that set.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final String userAgent;
    private final GlobalLibraryVersionRegistrar registrar;

    DefaultUserAgentPublisher(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar registrar) {
        // The injected set is turned into text only here. The registrar, by contrast, is read
        // afresh on every getUserAgent call.
        userAgent = toUserAgent(set);
        this.registrar = registrar;
    }

    static UserAgentPublisher create(ComponentContainer container) {
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }

    // Joins the entries as "name/version", separated by spaces.
    private static String toUserAgent(Set<LibraryVersion> set) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iterator = set.iterator();
        while (iterator.hasNext()) {
            LibraryVersion version = iterator.next();
            builder.append(version.getLibraryName());
            builder.append('/');
            builder.append(version.getVersion());
            // This check puts a space between entries but none after the last. For example, {a/1,
            // b/2} gives "a/1 b/2" and an empty set gives "". Entries follow the set's iteration
            // order.
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    public static Component<UserAgentPublisher> component() {
        return Component.builder(UserAgentPublisher.class).add(Dependency.setOf(LibraryVersion.class)).factory(DefaultUserAgentPublisher::create).build();
    }

    @Override
    public String getUserAgent() {
        // With no registered versions the cached string is returned unchanged. This avoids a
        // trailing separator.
        if (registrar.getRegisteredVersions().isEmpty()) {
            return userAgent;
        }
        // Example: a cached "a/1" with the registered set {c/3} gives "a/1 c/3".
        return userAgent + " " + toUserAgent(registrar.getRegisteredVersions());
    }
}
