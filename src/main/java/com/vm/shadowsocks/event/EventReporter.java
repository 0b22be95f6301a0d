/*
 * Sends analytics events as JSON POSTs without blocking the caller. Each public entry point wraps
 * a task and hands it to submit, which runs it on one lazily created shared pool; the task builds
 * an event object with device and app identifiers plus a one-element parameter array, and postJson
 * sends it to the event URL. Failures at each stage are caught and logged or printed, so callers
 * never receive an error.
 */
package com.vm.shadowsocks.event;

import android.content.Context;

import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.vip.AdvertisingIdProvider;

import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.android.ToolboxLog;
import util.android.app.AppInfo;
import util.android.device.DeviceUtils;

/*
 * Posts analytics events to the event API on a small background thread pool.
 */
public class EventReporter {

    /**
     * Created once on first use under the class lock, then shared by all senders.
     */
    private static ThreadPoolExecutor executor;

    private static synchronized ThreadPoolExecutor getExecutor() {
        if (executor == null) {

            // init thread pool executor
            LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<>(10);
            ThreadFactory threadFactory = Executors.defaultThreadFactory();
            // One thread runs the first task; tasks 2 through 11 wait in the 10-slot queue; task
            // 12 finds the queue full and starts the second thread; a 13th arriving while both
            // threads are busy and the queue is full is rejected by the default policy, which
            // throws into submit.
            executor = new ThreadPoolExecutor(
                    1,    //core 数
                    2, //Max
                    1, TimeUnit.SECONDS, // keep alive
                    linkedBlockingQueue, //pool queue
                    threadFactory);
            // Lets even the single core thread exit after one idle second, so no worker stays
            // alive while no events are pending.
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    /**
     * org.json's put removes a key whose value is null, so a null host yields [{"country":...}]
     * with no server entry.
     */
    private static JSONArray buildParams(String serverHost, String serverCountry) throws JSONException {
        JSONArray parameters = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("server", serverHost);
        jsonObject.put("country", serverCountry);
        parameters.put(jsonObject);
        return parameters;
    }

    /**
     * Identifiers and version are read on the worker thread when the task runs, not when the event
     * was submitted.
     */
    private static JSONObject buildEvent(Context context, String eventName, JSONArray parameters) throws JSONException {
        JSONObject jsonData = new JSONObject();
        jsonData.put("event_name", eventName);
        jsonData.put("parameters", parameters);
        jsonData.put("aid", DeviceUtils.getAndroidId(context));
        jsonData.put("gaid", new AdvertisingIdProvider(context).getAdvertisingId());
        jsonData.put("ver_name", AppInfo.getVersionName(context));
        jsonData.put("ver_code", AppInfo.getVersionCode(context));

        return jsonData;
    }

    /**
     * The sleep holds one of at most two pool threads for the whole delay, so other events wait in
     * the queue meanwhile.
     */
    private static void sendDelayed(long delay, Context context, String eventName, String serverHost, String serverCountry) {
        try {
            Thread.sleep(delay);
            JSONObject jsonData = buildEvent(context, eventName, buildParams(serverHost, serverCountry));
            postJson(ApiUrls.getEventUrl(), jsonData);
        } catch (Throwable tp) {
            tp.printStackTrace();
        }
    }

    /*
     * Reports an event with the last used server and its country
     */
    public static void send(Context context, String eventName) {
        // Host and country are read from PreferenceStore when the task runs, not when send is
        // called.
        submit(() -> sendServerEvent(context, eventName));
    }

    public static void send(Context context, String eventName, String serverHost, String serverCountry) {
        submit(() -> sendEventInternal(context, eventName, serverHost, serverCountry));
    }

    public static void report(Context context, String eventName, String serverHost, String serverCountry, long delay) {
        submit(() -> sendDelayed(delay, context, eventName, serverHost, serverCountry));
    }

    /**
     * A rejected task or any other error is logged and the task dropped, never rethrown to the
     * caller.
     */
    public static void submit(Runnable task) {
        try {
            getExecutor().execute(task);
        } catch (Throwable tp) {
            ToolboxLog.logError("Event", "THREAD::safeExecute, Throwable=" + tp);
        }
    }

    public static void postJson(String api, JSONObject jsonData) {
        ToolboxLog.log("Event", "TP::postByOkHttp, api=" + api + ", json=" + jsonData);
        try {
            // build request
            Request request = new Request.Builder()
                    .post(RequestBody.create(ServerHelper.JSON_MEDIA_TYPE, jsonData.toString()))
                    .url(api)
                    .build();
            // build okhttp client
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .build();
            // response
            Response response;

            // Only a socket timeout triggers one more attempt with the same request; a second
            // timeout or any other failure goes to the outer catch and is logged.
            try {
                response = client.newCall(request).execute();
            }catch(SocketTimeoutException e) {
                //如果有重发的必要，就再重发一次
                response = client.newCall(request).execute();
            }
            ToolboxLog.log("Event", "TP::postByOkHttp， response=" + response.code());
            // A 200 body is parsed as JSON only to log it; a body that fails to parse lands in the
            // outer catch.
            if (response.code() == 200) {
                String responseStr = response.body().string().trim();
                JSONObject res = new JSONObject(responseStr);
                ToolboxLog.log("Event", "TP::postByOkHttp， res=" + res);
            }
            response.close();
        } catch (Throwable tp) {
            // anything went wrong
            ToolboxLog.logError("Event", "TP::postByOkHttp， Throwable=" + tp);
        }
    }

    private static void sendServerEvent(Context context, String eventName) {
        try {
            JSONObject jsonData = buildEvent(context, eventName, buildParams(PreferenceStore.getInstance(context).getLastHost(), PreferenceStore.getInstance(context).getIpInfoCountry()));
            postJson(ApiUrls.getEventUrl(), jsonData);
        } catch (Throwable tp) {
            tp.printStackTrace();
        }
    }

    private static void sendEventInternal(Context context, String eventName, String serverHost, String serverCountry) {
        try {
            JSONObject jsonData = buildEvent(context, eventName, buildParams(serverHost, serverCountry));
            postJson(ApiUrls.getEventUrl(), jsonData);
        } catch (Throwable tp) {
            tp.printStackTrace();
        }
    }
}
