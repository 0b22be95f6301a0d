/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), which is not served.
 * The crash service is not rebuilt: the keys and logs the app gives it go to android.util.Log.
 * Called members only.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        // Keys are only logged, never kept for a crash report.
        Log.i(TAG, "key " + key + "=" + value);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
