/*
 * Runs a check-in request on a background task. It gathers device, app and subscription details
 * into a JSON body and posts it to the check-in URL, using 5-second timeouts and custom DNS. It
 * then stores the returned traffic and check-in count. The callback gets onStart before the
 * request and onResult with the server's code after it. start() creates and runs the task and
 * returns it, so a caller can swap the callback while it runs.
 */
package com.vm.shadowsocks.checkin;

import android.content.Context;

import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.AdvertisingIdProvider;
import com.vm.shadowsocks.vip.VipHelper;

import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import util.android.ToolboxLog;
import util.android.app.AppInfo;
import util.android.device.DeviceUtils;
import util.android.task.BaseAsyncTask;
import util.android.task.TaskCallback;
import util.dns.DnsResolver;

public class CheckinUtil {

    /**
     * 启动签到任务
     */
    public static CheckinTask start(Context context, TaskCallback listener) {
        CheckinTask checkinTask = new CheckinTask(context, listener);
        checkinTask.execute();
        return checkinTask;
    }

    public static class CheckinTask extends BaseAsyncTask<Void, Void, Void> {
        private static final String TAG = "CheckinUtil";
        TaskCallback listener;
        Context context;
        /**
         * Stays -1 when the HTTP status is not 200 or the request fails before "code" is parsed;
         * onPostExecute passes whatever value is here.
         */
        int resultCode = -1;

        CheckinTask(Context context, TaskCallback listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Installed as the OkHttp Dns, so host names resolve through DnsResolver. A lookup failure
         * becomes a call failure, which the handlers below catch.
         */
        private static List lookupHosts(String host) throws UnknownHostException {
            return DnsResolver.lookup(host, 5);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ToolboxLog.info(TAG, "API::CheckinTask, API = " + ApiUrls.getCheckinUrl());
                JSONObject post = new JSONObject();
                post.put("aid", DeviceUtils.getDeviceId(context));
                post.put("gaid", new AdvertisingIdProvider(context).getAdvertisingId());
                post.put("ver_name", AppInfo.getVersionName(context));
                post.put("ver_code", AppInfo.getVersionCode(context));
                post.put("pro", VipHelper.getInstance(context).isSubscribed());
                ToolboxLog.info(TAG, "API::CheckinTask, post=" + post);
                Request request = new Request.Builder().post(RequestBody.create(ServerHelper.JSON_MEDIA_TYPE, post.toString())).url(ApiUrls.getCheckinUrl()).build();
                // A new client is built for each task with the timeouts set here; any of them
                // expiring ends in the InterruptedIOException handler.
                Response response = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .pingInterval(5, TimeUnit.SECONDS)
                        .dns(CheckinTask::lookupHosts)
                        .build().newCall(request).execute();
                ToolboxLog.info(TAG, "API::CheckinTask, response=" + response);
                if (response.code() == 200) {
                    // The body is read only for HTTP 200. getString also returns JSON numbers as
                    // text, so "code":200 and "code":"200" both parse to 200.
                    JSONObject jObject = new JSONObject(response.body().string().trim());
                    ToolboxLog.info(TAG, "API::CheckinTask, res = " + jObject);
                    resultCode = Integer.parseInt(jObject.getString("code"));
                    // Code 200 stores both traffic and count. Code 400 stores only the count; for
                    // example {"code":"400","checkin_nums":"3"} saves 3 and leaves traffic
                    // untouched. Other codes store nothing but still reach the callback.
                    if (resultCode == 200) {
                        // The value is parsed as an int and then widened to long before
                        // setTrafficKB receives it.
                        long traffic = Integer.parseInt(jObject.getString("traffic"));
                        int checkinNums = Integer.parseInt(jObject.getString("checkin_nums"));
                        TrafficHelper.getInstance(context).setTrafficKB(traffic);
                        PreferenceStore.getInstance(context).putInt("checkin_nums", checkinNums);
                    } else if (resultCode == 400) {
                        int checkinNums = Integer.parseInt(jObject.getString("checkin_nums"));
                        PreferenceStore.getInstance(context).putInt("checkin_nums", checkinNums);
                    }
                }
                response.close();
            } catch (InterruptedIOException e) {
                ToolboxLog.error(TAG, "API::CheckinTask, InterruptedIOException=" + e);
            } catch (Throwable e) {
                ToolboxLog.error(TAG, "API::CheckinTask, Throwable=" + e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            ToolboxLog.info(TAG, "CheckinTask, onPreExecute");
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            ToolboxLog.info(TAG, "CheckinTask, onPostExecute");
            // The callback is skipped when none was given; otherwise it receives the final
            // resultCode, including -1.
            if (listener != null) {
                listener.onResult(resultCode);
            }
        }

        /**
         * onPostExecute reads this field when it runs, so a listener set here before completion is
         * the one that receives the result.
         */
        public void setCallback(TaskCallback listener) {
            this.listener = listener;
        }
    }
}
