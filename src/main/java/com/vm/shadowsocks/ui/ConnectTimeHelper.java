/*
 * Saves the moment a connection started in PreferenceStore and turns the time passed since then
 * into an hours:minutes:seconds string.
 */
package com.vm.shadowsocks.ui;

import android.content.Context;

import com.vm.shadowsocks.server.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ConnectTimeHelper {

    private static final String KEY_CONNECTED_TIME = "key_connected_time";
    /**
     * StateController.setState writes this field, and nothing in this class reads it.
     */
    int state;

    public static void saveConnectedTime(Context context) {
        long connectedTime = System.currentTimeMillis();
        saveConnectedTime(context,connectedTime);
    }

    public static void saveConnectedTime(Context context, long connectedTime) {
        PreferenceStore.getInstance(context).putLong(KEY_CONNECTED_TIME, connectedTime);
    }

    public static long getElapsedMillis(Context context) {
        // If no time was saved, the default 0 makes the elapsed value equal to the current epoch
        // milliseconds.
        long connectedTime = PreferenceStore.getInstance(context).getLong(KEY_CONNECTED_TIME, 0L);
        long now = System.currentTimeMillis();
        return now - connectedTime;
    }

    public static String formatElapsed(Context context) {
        long elapsedMillis = getElapsedMillis(context);
        // Hours come from integer division, so they can go past 24. Minutes and seconds come from
        // formatting the elapsed milliseconds as a GMT date. For example, 3,725,000 ms gives "01"
        // and then ":02:05".
        int hour = (int) (elapsedMillis / (1000*60*60));
        StringBuilder sb = new StringBuilder();
        if (hour < 10) {
            sb.append("0");
        }
        sb.append(hour);
        SimpleDateFormat f = new SimpleDateFormat(":mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        sb.append(f.format(new Date(elapsedMillis)));
        return sb.toString();
    }
}
