package util.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import util.DnsServers;

/**
 * Network state through the ConnectivityManager.
 */
public class NetworkUtil {

    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo() returns null when there is no network.
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Throwable e) {
            // Any error, for example a SecurityException without ACCESS_NETWORK_STATE, reads as no
            // network.
            return null;
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    /** True if the active network is Wi-Fi. */
    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // True even while Wi-Fi is still connecting; isWifiConnected requires the connection.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True if the active network is Wi-Fi and connected. */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /** Type of the active network, e.g. "WIFI" or "MOBILE(LTE)"; "NONE" without one. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return "NONE";
        }
        String subtype = info.getSubtypeName();
        // Wi-Fi usually has an empty subtype, so it reads "WIFI" with no parentheses.
        return TextUtils.isEmpty(subtype) ? info.getTypeName() : info.getTypeName() + "(" + subtype + ")";
    }

    /** DNS servers of the active network, comma-separated. */
    public static String getDnsServers(Context context) {
        // With no DNS servers known, the result is "".
        return TextUtils.join(",", new DnsServers(context).getServers());
    }
}
