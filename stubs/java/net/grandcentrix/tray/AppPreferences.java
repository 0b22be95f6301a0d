/*
 * Stand-in for tray's AppPreferences (net.grandcentrix.tray.AppPreferences), which is not served.
 * CommonApp only builds one and hands it out; nothing reads or writes through it. Called members only.
 */
package net.grandcentrix.tray;

import android.content.Context;

public class AppPreferences {
    private final Context context;

    public AppPreferences(Context context) {
        this.context = context.getApplicationContext();
    }
}
