package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Time gates: the last time of each key, kept in a SharedPreferences file of its own (keys may be
 * the same strings as keys of the default preferences). A gate passes when at least the interval
 * has gone by since the time recorded under its key; passing records the current time.
 */
public class TimeGate {

    private static final String PREFS_NAME = "time_gate";

    private TimeGate() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getTime(Context context, String key) {
        // A key never recorded reads 0, so its first check passes for any interval up to the
        // current time.
        return getPrefs(context).getLong(key, 0L);
    }

    public static void saveTime(Context context, String key, long time) {
        // apply() writes to disk in the background; later reads in this process see the new value
        // at once.
        getPrefs(context).edit().putLong(key, time).apply();
    }

    /** Stores the current time under the key. */
    public static void record(Context context, String key) {
        saveTime(context, key, System.currentTimeMillis());
    }

    public static void mark(Context context, String key) {
        record(context, key);
    }

    /**
     * True if intervalMillis have passed since the time stored under key; then, if recordOnPass,
     * stores the current time.
     */
    public static synchronized boolean tryPass(Context context, String key, long intervalMillis, boolean recordOnPass) {
        long now = System.currentTimeMillis();
        // For example, recorded at 1000, interval 60000, now 50000: 49000 < 60000, so the gate
        // stays closed. A clock set back before the stored time also keeps it closed.
        if (now - getTime(context, key) < intervalMillis) {
            return false;
        }
        if (recordOnPass) {
            saveTime(context, key, now);
        }
        return true;
    }

    public static boolean isTimeUp(Context context, String key, long intervalMillis) {
        return tryPass(context, key, intervalMillis, true);
    }

    public static boolean hasElapsed(Context context, String key, long intervalMillis) {
        return tryPass(context, key, intervalMillis, true);
    }
}
