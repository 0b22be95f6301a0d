/*
 * Decides whether the app refuses service in China, and fetches the device's IP country.
 * CheckIpTask posts the Android ID as JSON to the IP-info endpoint in the background. While the
 * app is not connected, it saves the returned country and IP to PreferenceStore. It then posts an
 * IpInfoEvent on the EventBus and hands the HTTP status to its callback. isForbidden combines the
 * stored country with the default locale. shouldDisconnect shows a non-cancelable exit dialog for
 * a CN locale and latches the static forbidden flag after that.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.crashlytics.android.Crashlytics;
import com.pelbenor.free.R;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;

import de.greenrobot.event.EventBus;

import util.android.ToolboxLog;
import util.android.device.DeviceUtils;
import util.android.task.BaseAsyncTask;
import util.android.task.TaskCallback;
import util.com.analytics.events.EventTracker;

import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ForbiddenUtil {
    /**
     * Process-wide latch. In this class only shouldDisconnect sets it, and nothing here resets it,
     * so once it is true isForbidden returns true whatever the stored country or locale.
     */
    public static boolean forbidden = false;
    /**
     * Returns true only after showing the exit dialog, and only when the default locale's country
     * is CN.
     */
    public static boolean checkLocaleCountry(Activity activity) {
        ToolboxLog.info("ForbiddenUtil", "FBD::checkLocaleCountry, Locale=" + Locale.getDefault().getCountry());
        if( isChinaLocale(activity.getApplicationContext()) ) {
            return showForbiddenDialog(activity);
        }
        return false;
    }

    /**
     * Compares Locale.getDefault()'s country exactly with "CN", so zh_CN gives true and zh_TW
     * gives false.
     */
    public static boolean isChinaLocale(Context context) {
        if( Locale.getDefault().getCountry().equals("CN") ) {
            return true;
        }
        return false;
    }

    // forbidden: the stored IP country (CheckIpTask) is CN and the locale is CN, or the dialog was already shown
    public static boolean isForbidden(Context context) {
        String ipCountry = PreferenceStore.getInstance(context).getIpInfoCountry();
        // CheckIpTask stores the country in lowercase, and equalsIgnoreCase accepts any casing. A
        // null or empty stored value gives false unless the latch is set.
        return forbidden || ("cn".equalsIgnoreCase(ipCountry) && isChinaLocale(context));
    }

    // called when the IP country is CN: shows the forbidden dialog if the locale is CN too
    public static boolean shouldDisconnect(Activity activity) {
        // After the latch is set, later calls return true without showing the dialog again. While
        // it is false, each call re-checks the locale.
        if (!forbidden) {
            forbidden = checkLocaleCountry(activity);
        }
        return forbidden;
    }

    public static boolean showForbiddenDialog(final Activity activity) {
        ToolboxLog.info("ForbiddenUtil", "FBD::showForbiddenDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable and its only button finishes the activity, so Back cannot
        // dismiss it and leave the screen usable.
        builder.setCancelable(false);
        builder.setTitle(R.string.forbidden_dialog_title);
        builder.setMessage(R.string.forbidden_dialog_content);
        builder.setPositiveButton(R.string.China_Popup_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventTracker.logEvent(activity, "ForbiddenCountry_onClick");
                if( activity != null ) {
                    activity.finish();
                }
            }
        });
        EventTracker.logEvent(activity, "V1_home_china");
        builder.show();
        // Always returns true, which is how checkLocaleCountry reports the forbidden state.
        return true;
    }

    /**
     * Posted after a CheckIpTask run. If the request failed or the app was connected, country and
     * ip keep their empty defaults. statusCode is 0 if no HTTP response arrived.
     */
    public static class IpInfoEvent {
        final int statusCode;
        final String country;
        final String ip;

        public IpInfoEvent(int statusCode, String country, String ip) {
            this.statusCode = statusCode;
            this.country = country;
            this.ip = ip;
        }
    }

    public static class CheckIpTask extends BaseAsyncTask<Void, Void, Void> {
        Context context;
        TaskCallback listener;
        int statusCode;
        String country = "";
        String ip = "";

        CheckIpTask(Context ctx, TaskCallback listener) {
            this.context = ctx;
            this.listener = listener;
        }

        @Override
        protected Void runInBackground(Void... params) {
            try {
                ToolboxLog.info("ForbiddenUtil", "API::FBD::checkIpInfo, API_IPINFO = " + ApiUrls.getIpInfoUrl());

                // The request body holds only the Android ID under "aid".
                JSONObject post = new JSONObject();
                post.put("aid", DeviceUtils.getAndroidId(context));
                ToolboxLog.info("ForbiddenUtil", "API::FBD::checkIpInfo, post = " + post);

                RequestBody body = RequestBody.create(ServerHelper.JSON_MEDIA_TYPE, post.toString());
                Request request = new Request.Builder().post(body).url(ApiUrls.getIpInfoUrl()).build();

                // A new client is built for each run, with 6-second limits on connect, read, write
                // and the whole call. A timeout surfaces as an InterruptedIOException such as
                // SocketTimeoutException, which is caught below.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(6, TimeUnit.SECONDS)
                        .callTimeout(6, TimeUnit.SECONDS)
                        .readTimeout(6, TimeUnit.SECONDS)
                        .writeTimeout(6, TimeUnit.SECONDS)
                        .build();

                Response response = client.newCall(request).execute();
                statusCode = response.code();
                if (statusCode == 200) {
                    // Skips parsing while ServerHelper reports the app connected, so that response
                    // does not overwrite the stored country or IP. The status code is still
                    // reported.
                    if (!ServerHelper.isAppConnected(context)) {
                        String res = response.body().string().trim();
                        JSONObject json = new JSONObject(res);
                        // A missing key or a non-JSON body throws here. The Throwable handler logs
                        // it and nothing reaches PreferenceStore, although country may already be
                        // set for the event.
                        country = json.getString("country");
                        country = country.toLowerCase();
                        ip = json.getString("ip");
                        ip = ip.toLowerCase();
                        ToolboxLog.info("ForbiddenUtil", "API::FBD::checkIpInfo, res = " + json);

                        PreferenceStore.getInstance(context).setIpCountry(country);
                        PreferenceStore.getInstance(context).setIpAddress(ip);

                        Crashlytics.setString("ipinfo_country", country);
                    }
                }
                response.close();
            } catch (InterruptedIOException e) {
                ToolboxLog.error("ForbiddenUtil", "API::FBD::checkIpInfo, InterruptedIOException=" + e);
            } catch (Throwable e) {
                ToolboxLog.error("ForbiddenUtil", "API::FBD::checkIpInfo, Throwable=" + e);
            }
            return null;
        }

        @Override
        protected void beforeExecute() {
            ToolboxLog.info("ForbiddenUtil", "ANR::CheckIpAsyncTask, onPreExecute");
            // Marks the check as running before the background work starts; afterExecute clears
            // the flag.
            PreferenceStore.getInstance(context).setCheckingIp(true);
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void afterExecute(Void result) {
            ToolboxLog.info("ForbiddenUtil", "ANR::CheckIpAsyncTask, onPostExecute");
            PreferenceStore.getInstance(context).setCheckingIp(false);
            // The event goes out before the listener's onResult, whether or not the request
            // succeeded.
            EventBus.getDefault().post(new IpInfoEvent(statusCode, country, ip));
            if (listener != null) {
                listener.onResult(statusCode);
            }
        }
    }
}
