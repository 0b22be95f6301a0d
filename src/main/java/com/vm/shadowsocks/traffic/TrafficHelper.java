/*
 * Keeps the app's traffic allowance and related counters in PreferenceStore and exchanges them
 * with the traffic endpoint over HTTP. One shared instance reads and writes keys for the allowance
 * in kilobytes, a pending usage delta in bytes, a saved TrafficStats total, a click count and a
 * reset string. Three blocking POST calls build the same JSON identity fields and return the
 * parsed body or null. The parse helpers then extract traffic, click and reset values, returning
 * sentinels for missing fields. A lazily built shared thread pool is offered for running such work
 * off the caller's thread.
 */
package com.vm.shadowsocks.traffic;

import android.content.Context;

import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.vip.AdvertisingIdProvider;
import com.vm.shadowsocks.vip.VipHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import util.android.ToolboxLog;
import util.android.device.DeviceUtils;
import util.android.format.SizeFormatter;
import util.android.stats.TrafficStatsHelper;

public class TrafficHelper {
    private Context context;
    private static TrafficHelper instance;

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizes scale with the processor count: with 4 processors the pool keeps 5 core threads
     * and can grow to 9.
     */
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static ThreadPoolExecutor executor;

    public static TrafficHelper getInstance(Context context) {
        // Only the first call creates the instance, so its context is kept for the life of the
        // process and contexts passed later are ignored.
        if (instance == null) {
            instance = new TrafficHelper(context);
        }
        return instance;
    }

    private TrafficHelper(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    private void setTraffic(long traffic) {
        PreferenceStore.getInstance(getContext()).putLong("traffic", traffic);
    }

    private void setLastTraffic(long traffic) {
        PreferenceStore.getInstance(getContext()).putLong("last_traffic", traffic);
    }

    private void setDeltaTraffic(long traffic) {
        PreferenceStore.getInstance(getContext()).putLong("delta_traffic", traffic);
    }

    public static ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // The queue holds at most 10 tasks. ThreadPoolExecutor adds threads beyond the core
            // size only once the queue is full. With all max threads busy and 10 tasks queued, a
            // further execute() is rejected by the default abort policy.
            BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);
            ThreadFactory threadFactory = Executors.defaultThreadFactory();
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, workQueue,
                    threadFactory);
            // The 1 second keep-alive applies to core threads too, so an idle pool shrinks to zero
            // threads.
            executor.allowCoreThreadTimeOut(true);
        }

        return executor;
    }

    public long getTraffic() {
        // Stored in kilobytes; with nothing saved yet, the default is 10*1024*100 = 1,024,000.
        return PreferenceStore.getInstance(getContext()).getLong("traffic", 10 * 1024 * 100L);
    }

    public String getResetDate() {
        return PreferenceStore.getInstance(getContext()).getString("reset", "");
    }

    public int getClickCount() {
        // Defaults to 15 until a server response or a reward changes it.
        return PreferenceStore.getInstance(getContext()).getInt("click", 15);
    }

    public long getTrafficBytes() {
        return SizeFormatter.kilobytesToBytes(getTraffic());
    }

    public long getLastTraffic() {
        long currTraffic = TrafficStatsHelper.getInstance(getContext()).getTotalTraffic();
        // With no saved value, the current TrafficStats total is the default, so the difference
        // from the current total is zero until resetLastTraffic stores a baseline.
        return PreferenceStore.getInstance(getContext()).getLong("last_traffic", currTraffic);
    }

    public void resetLastTraffic() {
        ToolboxLog.info("TrafficHelper", "TFC::RULE::resetLastTraffic");

        long currTraffic = TrafficStatsHelper.getInstance(getContext()).getTotalTraffic();
        setLastTraffic(currTraffic);
    }

    public long getDeltaTraffic() {
        return PreferenceStore.getInstance(getContext()).getLong("delta_traffic", 0L);
    }

    public void clearDeltaTraffic() {
        setDeltaTraffic(0);
    }

    public void addDeltaTraffic(long delta) {
        // Negative values subtract, as DecreaseTrafficTask does after a report. The sum is not
        // clamped and can fall below zero.
        long deltaTraffic = getDeltaTraffic() + delta;
        setDeltaTraffic(deltaTraffic);
    }

    public long getRemainingTraffic() {
        // The allowance converted to bytes minus the pending byte delta. The result goes negative
        // once the recorded usage exceeds the allowance.
        return getTrafficBytes() - getDeltaTraffic();
    }

    /**
     * Sends the stored click count and reset string with type c. Returns the parsed body, or null
     * on a non-200 status, a network error or unparsable JSON; every Throwable is logged and none
     * is rethrown.
     */
    public JSONObject fetchTraffic() {
        ToolboxLog.info("TrafficHelper", "fetchTraffic ");

        JSONObject res = null;

        try {
            Context context = getContext();

            JSONObject post = new JSONObject();
            post.put("aid", DeviceUtils.getDeviceId(context));

            String gaid = new AdvertisingIdProvider(context).getAdvertisingId();
            post.put("gaid", gaid);
            post.put("pro", VipHelper.getInstance(context).isSubscribed());
            post.put("type", "c");
            post.put("count", TrafficHelper.getInstance(getContext()).getClickCount());
            post.put("reset", TrafficHelper.getInstance(getContext()).getResetDate());

            ToolboxLog.info("TrafficHelper", "API::TFC::fetchTraffic， post=" + post);

            Request request = new Request.Builder().post(RequestBody.create(ServerHelper.JSON_MEDIA_TYPE, post.toString()))
                    .url(ApiUrls.getTrafficUrl())
                    .build();
            // execute() blocks for up to the 10 second connect and read timeouts each, so these
            // calls must not run on Android's main thread.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

            Response response = client.newCall(request).execute();
            ToolboxLog.info("TrafficHelper", "API::TFC::fetchTraffic， response=" + response.code());

            if (response.code() == 200) {
                String body = response.body().string().trim();
                res = new JSONObject(body);

                ToolboxLog.info("TrafficHelper", "API::TFC::fetchTraffic， body=" + res);
            }
            response.close();
        } catch (Throwable t) {
            ToolboxLog.error("TrafficHelper", "API::TFC::fetchTraffic， Throwable=" + t);
        }

        return res;
    }

    /**
     * Same request as fetchTraffic, except that count comes from the caller instead of
     * preferences.
     */
    public JSONObject increaseTraffic(int clicks) {
        ToolboxLog.info("TrafficHelper", "API::TFC::increaseTraffic ");

        JSONObject res = null;

        try {
            Context context = getContext();

            JSONObject post = new JSONObject();
            post.put("aid", DeviceUtils.getDeviceId(context));

            String gaid = new AdvertisingIdProvider(context).getAdvertisingId();
            post.put("gaid", gaid);
            post.put("pro", VipHelper.getInstance(context).isSubscribed());
            post.put("type", "c");
            post.put("count", clicks);
            post.put("reset", TrafficHelper.getInstance(getContext()).getResetDate());

            ToolboxLog.info("TrafficHelper", "API::TFC::increaseTraffic， post=" + post);

            Request request = new Request.Builder().post(RequestBody.create(ServerHelper.JSON_MEDIA_TYPE, post.toString()))
                    .url(ApiUrls.getTrafficUrl())
                    .build();
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

            Response response = client.newCall(request).execute();
            ToolboxLog.info("TrafficHelper", "API::TFC::increaseTraffic， response=" + response.code());

            if (response.code() == 200) {
                String body = response.body().string().trim();
                res = new JSONObject(body);

                ToolboxLog.info("TrafficHelper", "API::TFC::increaseTraffic， body=" + res);
            }
            response.close();
        } catch (Throwable t) {
            ToolboxLog.error("TrafficHelper", "API::TFC::increaseTraffic， Throwable=" + t);
        }

        return res;
    }

    public JSONObject decreaseTraffic(long amount) {
        ToolboxLog.info("TrafficHelper", "API::TFC::decreaseTraffic ");

        JSONObject res = null;

        try {
            Context context = getContext();

            JSONObject post = new JSONObject();
            post.put("aid", DeviceUtils.getDeviceId(context));

            String gaid = new AdvertisingIdProvider(context).getAdvertisingId();
            post.put("gaid", gaid);
            post.put("pro", VipHelper.getInstance(context).isSubscribed());
            // Type s carries a traffic figure instead of count and reset; DecreaseTrafficTask
            // sends kilobytes here.
            post.put("type", "s");
            post.put("traffic", amount);

            ToolboxLog.info("TrafficHelper", "API::TFC::decreaseTraffic， post=" + post);

            Request request = new Request.Builder().post(RequestBody.create(ServerHelper.JSON_MEDIA_TYPE, post.toString()))
                    .url(ApiUrls.getTrafficUrl())
                    .build();
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();

            Response response = client.newCall(request).execute();
            ToolboxLog.info("TrafficHelper", "API::TFC::decreaseTraffic， response=" + response.code());

            if (response.code() == 200) {
                String body = response.body().string().trim();
                res = new JSONObject(body);

                ToolboxLog.info("TrafficHelper", "API::TFC::decreaseTraffic， body=" + res);
            }
            response.close();
        } catch (Throwable t) {
            ToolboxLog.error("TrafficHelper", "API::TFC::decreaseTraffic， Throwable=" + t);
        }

        return res;
    }

    /**
     * Returns an empty string when the field is missing or not convertible. Only JSONException is
     * caught, so res must not be null.
     */
    public String parseReset(JSONObject res) {
        String reset = "";
        try {
            reset = res.getString("reset");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reset;
    }

    public int parseClicks(JSONObject res) {
        // -1 is the sentinel for a missing or non-numeric field, as in parseTraffic; callers check
        // for it before storing.
        int clicks = -1;
        try {
            clicks = res.getInt("click");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return clicks;
    }

    public long parseTraffic(JSONObject res) {
        long traffic = -1;
        try {
            traffic = res.getLong("traffic");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return traffic;
    }

    /**
     * Expects kilobytes, the same unit getTraffic returns.
     */
    public void setTrafficKB(long traffic) {
        ToolboxLog.info("TrafficHelper", "TFC::setTrafficKB, traffic=" + traffic);

        setTraffic(traffic);
    }

    public void setResetDate(String reset) {
        PreferenceStore.getInstance(getContext()).putString("reset", reset);
    }

    public void setClickCount(int clicks) {
        PreferenceStore.getInstance(getContext()).putInt("click", clicks);
    }
}
