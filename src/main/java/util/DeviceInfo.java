/*
 * Assembles a plain-text diagnostic report of the device, app, account and network state, and
 * exposes two smaller lookups of the mobile operator name plus a helper that broadcasts a request
 * to close system dialogs. Each method is static and independent; nothing is cached, so every call
 * re-queries the Android system services and the app helpers it reads from.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipHelper;

import util.android.app.AppInfo;
import util.android.app.LocaleUtil;
import util.android.device.DeviceUtils;
import util.android.net.NetworkUtil;
import util.android.support.common.math.MathUtil;
import util.android.format.SizeFormatter;

public class DeviceInfo {

    private static final String TAG = "f";

    /**
     * Only static members are offered; the private constructor prevents instances.
     */
    private DeviceInfo() {
    }

    /**
     * Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so the system is asked to dismiss open system dialogs
     * and panels.
     */
    public static void sendCloseSystemDialogs(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        } catch (Exception e) {
            // Any exception from sending is logged as a warning and swallowed, so callers never
            // see the failure.
            Log.w(TAG, e);
        }
    }

    /**
     * Returns one multi-line block framed by dashed separator lines, with one "Label: value" line
     * per item, each value fetched fresh from its helper at call time.
     */
    public static String buildDeviceInfo(Context context){

        long availableTraffic = TrafficHelper.getInstance(context).getRemainingTraffic();

        // The remaining traffic is passed through MathUtil.clamp with bounds 0 and Long.MAX_VALUE
        // before it is formatted on the ClientTraffic line.
        availableTraffic = MathUtil.clamp(0L, availableTraffic, Long.MAX_VALUE);

        StringBuilder sb = new StringBuilder();
        sb.append("\n\n-----------------------------\n");
        sb.append("AndroidId:").append(DeviceUtils.getAndroidId(context)).append("\n");
        // The locale country comes first, with the country stored in PreferenceStore's IP info in
        // parentheses, as in "Country: <locale>(<ip-info>)".
        sb.append("Country: ").append(LocaleUtil.getCountry(context)).append("(").append(PreferenceStore.getInstance(context).getIpInfoCountry()).append(")\n");
        sb.append("App Package Name: ").append(context.getPackageName()).append("\n");
        sb.append("App Version: ").append(AppInfo.getVersionName(context)).append("(").append(AppInfo.getVersionCode(context)).append(")\n");
        sb.append("Pro: ").append(VipHelper.getInstance(context).isSubscribed()).append("\n");
        sb.append("Network type: ").append(NetworkUtil.getNetworkType(context)).append("\n");
        sb.append("ISP: ").append(getIspName(context)).append("\n");
        sb.append("System version: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("Device Model: ").append(Build.MODEL).append("(").append(Build.MANUFACTURER).append(")\n");
        sb.append("Language: ").append(LocaleUtil.getLanguage(context)).append("\n");
        sb.append("isWifi: ").append(NetworkUtil.isWifi(context)).append("\n");
        // Width and height are read in pixels from the current display metrics.
        sb.append("Screen: ").append(context.getResources().getDisplayMetrics().widthPixels).append("x").append(context.getResources().getDisplayMetrics().heightPixels).append("\n");

        sb.append("SubscriptionsSupported: ").append(VipHelper.getInstance(context).isSubscriptionsSupported()).append("\n");
        sb.append("ClientTraffic: ").append(SizeFormatter.formatFileSize(context, availableTraffic)).append("\n");
        // The DNS line also carries the closing separator, so the report ends with a blank line,
        // dashes and two newlines.
        sb.append("DnsServers: ").append(NetworkUtil.getDnsServers(context)).append("\n\n-----------------------------\n\n");
        return sb.toString();
    }

    /**
     * Returns the operator name exactly as the telephony service reports it, without the
     * null-to-empty handling of TelephonyUtils.getOperatorName.
     */
    public static String getIspName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /** The active network's type and the operator, e.g. "MOBILE(LTE)/Operator". */
    public static String getNetworkInfo(Context context) {
        // If no operator name is available, getOperatorName returns "" and the result ends with a
        // bare "/".
        return NetworkUtil.getNetworkType(context) + "/" + TelephonyUtils.getOperatorName(context);
    }

}
