/*
 * Stand-in for tray's AppPreferences (net.grandcentrix.tray.AppPreferences, obfuscated a_2), which is not served.
 * CommonApp only builds one and hands it out; nothing reads or writes through it. Called members only.
 */
package net.grandcentrix.tray;

import android.content.Context;

public class a_2 {
    private final Context context;

    public a_2(Context context) {
        this.context = context.getApplicationContext();
    }
}
