/*
 * Writes analytics events to the Android log as one line: "event=NAME" followed by ", key=value"
 * for each bundle entry. Every overload funnels into the Bundle form of logEvent. The context
 * parameter is taken by all methods but never read.
 */
package util.com.analytics.events;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Analytics events: each event name and its parameters are written to android.util.Log, tag EventTracker
 * (the analytics service itself is not part of the app).
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    private EventTracker() {
    }

    public static void logEvent(Context context, String event) {
        logEvent(context, event, (Bundle) null);
    }

    /**
     * A single string goes under the key "value"; for example, ("VIP_purchase_not_supported",
     * "vip") logs "event=VIP_purchase_not_supported, value=vip".
     */
    public static void logEvent(Context context, String event, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        logEvent(context, event, params);
    }

    public static void logEvent(Context context, String event, Bundle params) {
        StringBuilder sb = new StringBuilder("event=").append(event);
        // A null bundle, as passed by the no-parameter overloads, logs only the event name.
        if (params != null) {
            for (String key : params.keySet()) {
                // params.get accepts any value type, and entries appear in whatever order keySet
                // returns them.
                sb.append(", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, sb.toString());
    }

    public static void track(Context context, String event) {
        logEvent(context, event);
    }

    /**
     * The number goes under "value" as a long, so track(ctx, "x", 5) logs "event=x, value=5".
     */
    public static void track(Context context, String event, long value) {
        Bundle params = new Bundle();
        params.putLong("value", value);
        logEvent(context, event, params);
    }

    public static void track(Context context, String event, Bundle params) {
        logEvent(context, event, params);
    }

    public static void trackEvent(Context context, String event) {
        logEvent(context, event);
    }
}
