package com.vm.shadowsocks.speed;

import android.content.Context;
import android.os.Bundle;

import com.vm.shadowsocks.network.NetworkUtils;
import com.vm.shadowsocks.server.ServerManager;
import com.vm.shadowsocks.stats.StatsReporter;

import java.util.concurrent.TimeUnit;

import okhttp3.aa;
import okhttp3.n;
import okhttp3.v;
import okhttp3.y;

import util.DnsServers;
import util.android.LogUtil;
import util.android.callback.SpeedTestCallback;
import util.com.analytics.event.EventLogger;
import util.common.thread.ThreadUtils;

public class SpeedTest {

    public static aa fetchResponse(String urlStr) {
        LogUtil.debug("SpeedTest", "TestTask\uff0c url=" + urlStr);
        aa response = null;
        try {
            n dispatcher = new n();
            dispatcher.a(64);
            dispatcher.b(5);
            y request = new y.a_2().a().a(urlStr)
                    .b();
            response = new v.a_2().b(5L, TimeUnit.SECONDS).c(5L, TimeUnit.SECONDS)
                    .d(5L, TimeUnit.SECONDS).a(false).a(dispatcher).a().a(request).a();
            LogUtil.debug("SpeedTest", "TestTask\uff0c response=" + response.b());
        } catch (Throwable throwable) {
            LogUtil.error("SpeedTest", "TestTask\uff0c Throwable=" + throwable);
        }
        return response;
    }

    private static TestTask current;

    public static class TestTask implements Runnable {
        private Context context;
        private SpeedTestCallback callback;

        private void reportResult(aa response) {
            if (getContext() == null) {
                return;
            }
            Bundle bundle = new Bundle();
            try {
                bundle.putString("server", ServerManager.getInstance(getContext()).getHost() + ":" +
                        ServerManager.getInstance(getContext()).getPort());
                bundle.putString("country", ServerManager.getInstance(getContext()).getCountry());
                DnsServers dns = new DnsServers(getContext());
                bundle.putString("dns", dns.getServers()[0]);
            } catch (Throwable throwable) {
                LogUtil.error("SpeedTest", "TestTask\uff0c Throwable=" + throwable);
            }

            LogUtil.debug("SpeedTest", "TestTask\uff0c response=" + response);
            String event;
            if (response != null) {
                if (response.b() == 200) {
                    event = "V2_vpn_connect_succ";
                    EventLogger.logEvent(getContext(), event, bundle);
                    StatsReporter.report(getContext(), event);
                    return;
                }
            }
            event = "V2_vpn_connect_fail";
            EventLogger.logEvent(getContext(), event, bundle);
            StatsReporter.report(getContext(), event);
        }

        private Context getContext() {
            return context;
        }

        @Override
        public void run() {
            LogUtil.debug("SpeedTest", "TP::TestTask ");
            if (null != callback) {
                callback.onStart();
            }
            ThreadUtils.sleep(1000L);
            if (!NetworkUtils.isConnected(getContext())) {
                return;
            }
            LogUtil.debug("SpeedTest", "RETRY::loadOkHttpResponse ");
            aa response = SpeedTest.fetchResponse("https://www.google.com");
            LogUtil.debug("SpeedTest", "RETRY::loadOkHttpResponse over");

            reportResult(response);

            if (null != callback) {
                callback.onResponse(response);
            }
        }

        public void detach() {
            callback = null;
        }
    }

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
