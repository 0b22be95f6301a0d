/*
 * IntentService job that, while no VPN is connected, probes a set of API hosts and two lists of
 * VPN server hosts, then acts on the results. It merges the three host sets into one, probes them
 * in parallel on a temporary thread pool and waits on a latch until every probe ends. The results
 * pick the API host handed to ApiUrls and may choose the VPN protocol from which server list has
 * more reachable hosts. A full JSON report is posted to the ping URL, and two short strings are
 * logged as analytics events. Each stage catches its own errors, so a failure in one stage does
 * not skip the stages after it.
 */
package com.pelbenor.free.report;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArraySet;

import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.server.Server;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.db.ServerListDbHelper;
import com.vm.shadowsocks.event.EventReporter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.TelephonyUtils;
import util.android.ToolboxLog;
import util.android.app.AppInfo;
import util.android.device.DeviceUtils;
import util.android.net.NetworkUtil;
import util.android.support.common.math.MathUtil;
import util.com.analytics.events.EventTracker;
import util.executor.ThreadPools;
import util.net.SocketUtil;

public class ReportService extends IntentService {
    /**
     * Null passes through unchanged; longer strings are cut to their first length characters, so
     * "LongOperatorName" with 8 becomes "LongOper".
     */
    public static String truncate(String value, int length) {
        if (value != null && value.length() > length) {
            value = value.substring(0, length);
        }
        return value;
    }

    public static String truncate(StringBuilder sb, int length) {
        return truncate(sb.toString(), length);
    }

    private static JSONObject buildReport(Context context, JSONArray ja) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("aid", DeviceUtils.getDeviceId(context));
        jo.put("ver_name", AppInfo.getVersionName(context));
        jo.put("ver_code", AppInfo.getVersionCode(context));
        jo.put("is_wifi", NetworkUtil.isWifi(context));
        jo.put("operators", TelephonyUtils.getOperatorName(context));
        // Device, app and network fields plus the stored IP country wrap the per-host array into
        // one report object.
        jo.put("country", PreferenceStore.getInstance(context).getIpInfoCountry());
        jo.put("server", ja);

        return jo;
    }

    private static JSONObject buildServerJson(String host, int ping) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("host", host);
        jo.put("ping", ping);
        return jo;
    }

    private static void pingHost(String host, Map<String, Integer> pingMap, CountDownLatch countDownLatch) {
        try {
            if (!host.equals("0.0.0.0")) {
                // For example, "h" splits into ["h","80"], while "h:8080" splits into
                // ["h","8080","80"], so index 1 is the explicit port when there is one and 80
                // otherwise.
                String[] hostPort = (host + ":80").split(":"); // "host" on port 80, or "host:port" (the backend stand-in's ApiUrls.BACKEND_PROPERTY)
                boolean ping = SocketUtil.isReachable(hostPort[0], hostPort[1]);
                // Reachable hosts map to 1 and unreachable ones to -1; a host whose check throws
                // is left out of the map.
                pingMap.put(host, ping ? 1 : -1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ToolboxLog.error("ReportService", "detectServers, Throwable=" + e);
        } finally {
            // Counting down in finally, even on failure, keeps pingServers from waiting forever on
            // a host whose check threw.
            countDownLatch.countDown();
        }
    }

    private Context getContext() {
        return getApplicationContext();
    }

    public ReportService() {
        super("ReportService");
        ToolboxLog.info("ReportService", "ReportService");
    }

    private ArraySet<String> getApiHosts() {
        ArraySet<String> hosts = new ArraySet<>();
        // When the system property named by ApiUrls.BACKEND_PROPERTY is set, its value is the only
        // API host and the fixed list below is not used.
        if (System.getProperty(ApiUrls.BACKEND_PROPERTY) != null) { hosts.add(System.getProperty(ApiUrls.BACKEND_PROPERTY)); return hosts; } // tests/start: the backend stand-in
        hosts.add("api.vpnreport.example");
        hosts.add("203.0.113.10");
        hosts.add("203.0.113.20");
        hosts.add("203.0.113.30");

        return hosts;
    }

    private ArraySet<String> getServerHosts() {
        ArraySet<String> hosts = new ArraySet<>();
        // Hosts of the servers that ServerHelper.loadServers returns for argument 0; the set
        // collapses servers that share a host.
        List<Server> servers = ServerHelper.loadServers(getContext(), 0);
        Iterator<Server> iterator = servers.iterator();
        while (iterator.hasNext()) {
            hosts.add((iterator.next()).getHost());
        }

        return hosts;
    }

    private ArraySet<String> getOverseasHosts() {
        ArraySet<String> hosts = new ArraySet<>();
        // Same as getServerHosts but with argument 1, giving the second list that detectServers
        // counts against the first.
        List<Server> servers = ServerHelper.loadServers(getContext(), 1);
        Iterator<Server> iterator = servers.iterator();
        while (iterator.hasNext()) {
            hosts.add((iterator.next()).getHost());
        }

        return hosts;
    }

    public Map<String, Integer> pingServers(ArraySet<String> ssHosts) {
        // A concurrent map is needed because every pool thread writes its own result into it.
        Map<String, Integer> pingMap = new ConcurrentHashMap<>();
        // The timestamp makes the pool name unique per call, so shutting it down in finally cannot
        // affect a pool from another call.
        String poolName = "detectServers_" + System.currentTimeMillis();
        ThreadPoolExecutor sp = null;

        try {
            sp = ThreadPools.getPool(poolName, MathUtil.clamp(1, ssHosts.size(), 16));
            // The latch starts at the number of hosts; with an empty set it is zero and await
            // returns at once.
            final CountDownLatch countDownLatch = new CountDownLatch(ssHosts.size());
            Iterator<String> iterator = ssHosts.iterator();
            while (iterator.hasNext()) {
                final String host = iterator.next();
                sp.execute(
                        () -> pingHost(host, pingMap, countDownLatch)
                );
            }

            // Blocks until every submitted probe has counted down. If execute throws partway
            // through, control jumps to the catch and whatever results are already in the map are
            // returned.
            countDownLatch.await();
        } catch (Throwable e) {
            ToolboxLog.error("ReportService", "loadReachable, Throwable="+ e);
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike; sp is still null here if getPool itself threw.
            ThreadPools.shutdownPool(poolName, sp);
        }

        return pingMap;
    }

    public void detectServers() {
        try {
            ToolboxLog.info("ReportService", "detectServers");
            // The whole detection runs only while no VPN is connected; otherwise the method does
            // nothing.
            if (!ServerHelper.isVpnConnected()) {
                ArraySet<String> apiHosts = getApiHosts();
                ArraySet<String> ssHosts = getServerHosts();
                ArraySet<String> ovHosts = getOverseasHosts();
                // Merging the three sets means a host found in more than one of them is probed
                // once, but the lookups below still count it in each set it belongs to.
                ArraySet<String> hostList = new ArraySet<>();
                hostList.addAll(apiHosts);
                hostList.addAll(ssHosts);
                hostList.addAll(ovHosts);
                Map<String, Integer> pingMap = pingServers(hostList);
                ToolboxLog.info("ReportService", "detectServers, size=" + pingMap.size() + ", pingMap="+ pingMap);
                int i = 0;

                boolean firstValid;
                String host;
                Integer res;
                // The first reachable API host becomes the base URL.
                for (firstValid = false; i < apiHosts.size(); ++i) {
                    // ArraySet keeps its items ordered by hash code, so "first" here follows index
                    // order, not the order the hosts were added.
                    host = apiHosts.valueAt(i);
                    res = pingMap.get(host);
                    ToolboxLog.info("ReportService", "detectServers, ssHosts="+ host+ ", ping="+res);
                    // Every API host is still logged after a match; firstValid only stops later
                    // reachable hosts from replacing the chosen one.
                    if (res != null && res == 1 && !firstValid) {
                        ApiUrls.setHost(host);
                        firstValid = true;
                    }
                }

                int ssCount = 0;

                for (i = 0; i < ssHosts.size(); ++i) {
                    host = ssHosts.valueAt(i);
                    res = pingMap.get(host);
                    ToolboxLog.info("ReportService", "detectServers, ssHosts="+ host+ ", ping="+res);
                    if (res != null && res == 1) {
                        ++ssCount;
                    }
                }

                int ovCount = 0;

                for (i = 0; i < ovHosts.size(); ++i) {
                    host = ovHosts.valueAt(i);
                    res = pingMap.get(host);
                    ToolboxLog.info("ReportService", "detectServers, ssHosts="+ host+ ", ping="+res);
                    if (res != null && res == 1) {
                        ++ovCount;
                    }
                }

                ToolboxLog.info("ReportService", "detectServers, ss="+ ssCount+ ", ov="+ ovCount);
                // The VPN state is checked again because probing takes time. The protocol is also
                // left alone once the stored flag PreferenceActivity_Opened is true.
                if (!ServerHelper.isVpnConnected() && !PreferenceStore.getInstance(getContext()).getBoolean("PreferenceActivity_Opened", false)) {
                    // Ties go to protocol 0: with ss=2 and ov=2 it picks 0, and with ss=2 and ov=3
                    // it picks 1.
                    if (ssCount >= ovCount) {
                        PreferenceStore.getInstance(getContext()).setVpnProtocol(0);
                    } else {
                        PreferenceStore.getInstance(getContext()).setVpnProtocol(1);
                    }
                }

                JSONArray ja;
                Iterator<String> iterator;
                JSONObject jo;
                if (pingMap.size() > 0) {
                    ja = new JSONArray();
                    iterator = pingMap.keySet().iterator();

                    while (iterator.hasNext()) {
                        host = iterator.next();
                        // Every probed host goes into the report, unreachable ones with ping -1;
                        // hosts whose check threw have no entry and are left out.
                        jo = buildServerJson(host, pingMap.get(host));
                        ja.put(jo);
                    }

                    if (ja.length() > 0) {
                        jo = buildReport(getContext(), ja);
                        EventReporter.postJson(ApiUrls.getPingUrl(), jo);
                        ToolboxLog.info("ReportService", "detectServers, length="+ ja.length()+ ", report="+ jo);
                    }
                }

                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(PreferenceStore.getInstance(this.getContext()).getIpInfoCountry());
                    sb.append(",");
                    sb.append(truncate(TelephonyUtils.getOperatorName(getContext()), 8));
                    sb.append(",");
                    // Each API host is reported as +/- followed by its last dotted part.
                    for (String apiHost : apiHosts) {
                        String[] parts = apiHost.split("\\.");
                        // Hosts without a dot are skipped here, so they never appear in this
                        // string.
                        if (parts.length >= 2) {
                            host = parts[parts.length - 1];
                            // equals against a boxed 1 treats a missing entry as unreachable, so a
                            // host whose check threw or was never probed gets "-".
                            if (Integer.valueOf(1).equals(pingMap.get(apiHost))) {
                                sb.append("+");
                            } else {
                                sb.append("-");
                            }

                            sb.append(host);
                        }
                    }

                    Bundle bundle = new Bundle();
                    // Analytics parameters are kept short, so the whole string, not each part, is
                    // cut to 32 characters; later hosts are the first to be lost.
                    bundle.putString("apiHosts", truncate(sb, 32));
                    EventTracker.logEvent(getContext(), "v2_report_api_hosts", bundle);
                    ToolboxLog.info("ReportService", "detectServers, apiBundle=" + bundle);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(PreferenceStore.getInstance(this.getContext()).getIpInfoCountry());
                    sb2.append(",");
                    // The second string starts with the country and the config version name that
                    // ServerListDbHelper holds.
                    sb2.append(ServerListDbHelper.getInstance(getContext()).getConfigVersion().get("config_ver_name"));
                    sb2.append(",");
                    // Only unreachable hosts are listed.
                    for (String host2 : pingMap.keySet()) {
                        String sign;
                        // Every key in the map has a non-null value, so unboxing cannot fail;
                        // hosts missing from the map are never visited here.
                        if (pingMap.get(host2) == 1) {
                            sign = "+";
                        } else {
                            sign = "-";
                        }
                        ToolboxLog.info("ReportService", "detectServers, sign=" + sign + ", host=" + host2);
                        if (sign.equals("-")) {
                            String[] parts = host2.split("\\.");
                            if (parts.length >= 1) {
                                String sub = parts[parts.length - 1];
                                sb2.append(sign);
                                sb2.append(sub);
                            }
                        }
                    }

                    Bundle bundle = new Bundle();
                    // The same 32-character cut applies, so with many failing hosts only the first
                    // few fit.
                    bundle.putString("vpnHosts", truncate(sb2, 32));
                    EventTracker.logEvent(getContext(), "v2_report_vpn_hosts", bundle);
                    ToolboxLog.info("ReportService", "detectServers, vpnString=" + sb2);
                } catch (Throwable vpnThrowable) {
                    vpnThrowable.printStackTrace();
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
            ToolboxLog.error("ReportService", "detectServers, Throwable=" + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ToolboxLog.info("ReportService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ToolboxLog.info("ReportService", "onDestroy");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        ToolboxLog.info("ReportService", "onHandleIntent");
        detectServers();
    }
}
