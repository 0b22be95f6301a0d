package com.google.firebase.d;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class b_2 implements g {
    private final String a;
    private final d b;

    b_2(Set<e> set, d b) {
        a = a(set);
        this.b = b;
    }

    static g access$3700(com.google.firebase.components.e container) {
        return new b_2(container.b(e.class), d.b());
    }

    // Joins the entries as "name/version", separated by spaces.
    private static String a(Set<e> set) {
        StringBuilder builder = new StringBuilder();
        Iterator<e> iterator = set.iterator();
        while (iterator.hasNext()) {
            e version = iterator.next();
            builder.append(version.a());
            builder.append('/');
            builder.append(version.b());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    public static com.google.firebase.components.b_2<g> b() {
        return com.google.firebase.components.b_2.a(g.class).a(n.b(e.class)).a(c.a()).c();
    }

    @Override
    public String a() {
        if (b.a().isEmpty()) {
            return a;
        }
        return a + " " + a(b.a());
    }
}
