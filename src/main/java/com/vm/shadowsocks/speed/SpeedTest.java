/*
 * Probes connectivity by fetching a fixed HTTPS page, logs a success or failure analytics event,
 * then hands the response to a callback. fetchResponse builds a fresh OkHttp client with 5-second
 * timeouts and no connection retry, and returns null instead of throwing. TestTask.run sequences
 * the work: notify onStart, wait one second, stop if there is no network, fetch, report, deliver.
 * The static current field holds the most recently constructed task, so release can drop its
 * callback and context. After that, reportResult logs nothing and run closes the response itself.
 */
package com.vm.shadowsocks.speed;

import android.content.Context;
import android.os.Bundle;

import util.android.net.NetworkUtil;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.event.EventReporter;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import util.DnsServers;
import util.android.ToolboxLog;
import util.android.callback.SpeedTestCallback;
import util.com.analytics.events.EventTracker;
import util.text.ThreadUtil;

public class SpeedTest {

    /**
     * Blocks the calling thread until the response headers arrive or a 5-second timeout hits. A
     * non-null result must be closed by whoever ends up holding it.
     */
    public static Response fetchResponse(String urlStr) {
        ToolboxLog.debug("SpeedTest", "TestTask\uff0c url=" + urlStr);
        Response response = null;
        try {
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(64);
            dispatcher.setMaxRequestsPerHost(5);
            Request request = new Request.Builder().get().url(urlStr)
                    .build();
            response = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS)
                    .writeTimeout(5L, TimeUnit.SECONDS).retryOnConnectionFailure(false).dispatcher(dispatcher).build().newCall(request).execute();
            ToolboxLog.debug("SpeedTest", "TestTask\uff0c response=" + response.code());
        } catch (Throwable throwable) {
            ToolboxLog.error("SpeedTest", "TestTask\uff0c Throwable=" + throwable);
        }
        return response;
    }

    /**
     * Set by each TestTask constructor, so only the newest task can be released.
     */
    private static TestTask current;

    public static class TestTask implements Runnable {
        private Context context;
        private SpeedTestCallback callback;

        /** Nothing in the app creates a TestTask yet. */
        public TestTask(Context context, SpeedTestCallback callback) {
            this.context = context;
            this.callback = callback;
            current = this;
        }

        private void reportResult(Response response) {
            // A context cleared by release turns reporting off.
            if (getContext() == null) {
                return;
            }
            Bundle bundle = new Bundle();
            // If any lookup throws, the remaining fields are skipped, but the event below is still
            // logged with whatever was added.
            try {
                bundle.putString("server", PreferenceStore.getInstance(getContext()).getLastHost() + ":" +
                        PreferenceStore.getInstance(getContext()).readPort());
                bundle.putString("country", PreferenceStore.getInstance(getContext()).readCountry());
                DnsServers dns = new DnsServers(getContext());
                bundle.putString("dns", dns.getServers()[0]);
            } catch (Throwable throwable) {
                ToolboxLog.error("SpeedTest", "TestTask\uff0c Throwable=" + throwable);
            }

            ToolboxLog.debug("SpeedTest", "TestTask\uff0c response=" + response);
            String event;
            if (response != null) {
                // Only HTTP 200 counts as success; null, redirects and any other status fall
                // through to the failure event.
                if (response.code() == 200) {
                    event = "V2_vpn_connect_succ";
                    EventTracker.logEvent(getContext(), event, bundle);
                    EventReporter.send(getContext(), event);
                    return;
                }
            }
            event = "V2_vpn_connect_fail";
            EventTracker.logEvent(getContext(), event, bundle);
            EventReporter.send(getContext(), event);
        }

        private Context getContext() {
            return context;
        }

        @Override
        public void run() {
            ToolboxLog.debug("SpeedTest", "TP::TestTask ");
            if (null != callback) {
                callback.onStart();
            }
            // Pauses one second before checking the network.
            ThreadUtil.sleep(1000L);
            if (!NetworkUtil.isConnected(getContext())) {
                // Returns before onResponse, so a callback that got onStart receives nothing
                // further.
                return;
            }
            ToolboxLog.debug("SpeedTest", "RETRY::loadOkHttpResponse ");
            Response response = SpeedTest.fetchResponse("https://www.google.com");
            ToolboxLog.debug("SpeedTest", "RETRY::loadOkHttpResponse over");

            reportResult(response);

            // A callback takes ownership of the response, including null. Without one, the
            // response is closed here so its connection is released.
            if (null != callback) {
                callback.onResponse(response);
            } else if (response != null) {
                response.close();
            }
        }

        public void detach() {
            callback = null;
        }
    }

    /**
     * Detaches the callback and clears the context of the newest task only. A task already running
     * then skips reporting, and closes its own response.
     */
    public static void release() {
        if (current != null) {
            if (current.callback != null) {
                current.detach();
            }
            if (current.context != null) {
                current.context = null;
            }
        }
    }
}
