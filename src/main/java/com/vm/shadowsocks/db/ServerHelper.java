/*
 * Loads, refreshes, ranks and starts VPN servers for two protocols, chosen by a stored protocol
 * number: 0 for ServerInfo servers, which are started through the Shadowsocks path, and 1 for
 * OpenVpnServerConfig servers. A remote list is fetched over HTTP when a time gate on the update
 * interval allows it, and it is written to ServerListDbHelper only when its version code has
 * changed. loadServers then builds Server objects from the database, with a placeholder entry
 * first and only rows whose state is "enabled". For automatic choice, loadAutoServer keeps only
 * shared servers for users with gas level 0 and ranks them by a signal taken from a usage API, its
 * cache or a random fallback. It can also probe the servers in parallel and take the first one
 * that answers. startVpnService writes country, host and port to PreferenceStore, then launches
 * the matching service and logs the start.
 */
package com.vm.shadowsocks.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vm.shadowsocks.App;
import com.vm.shadowsocks.NdkJniUtils;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.event.EventReporter;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.server.Server;
import com.vm.shadowsocks.vip.AdvertisingIdProvider;
import com.vm.shadowsocks.vip.VipHelper;

import de.blinkt.openvpn.core.VpnStatus;

import util.TimeGate;
import util.android.ToolboxLog;
import util.android.app.AppInfo;
import util.android.app.ServiceLauncher;
import util.android.task.TaskCallback;
import util.android.device.DeviceUtils;
import util.android.support.common.math.MathUtil;
import util.date.ListUtil;
import util.executor.ThreadPools;
import util.net.SocketUtil;
import util.com.analytics.events.EventTracker;
import util.dns.DnsResolver;

import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerHelper {
    private static final String TAG = "ServerHelper";
    /**
     * Content type for every JSON POST built here: the link log, the server list check and the
     * usage request.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Receives the result of a single connect probe. testReachable calls it on the probing thread,
     * and loadReachableServer uses it to fill its reachable list and release its latch.
     */
    interface ReachableCallback {
        void onReachable(boolean reachable);
    }

    /**
     * LocalVpnService.prepare returns null once the user has granted VPN permission, so a null
     * result means no consent dialog is needed.
     */
    public static boolean isVpnPermissionGranted(Context context) {
        return LocalVpnService.prepare(context) == null;
    }

    /**
     * Passes update=true, so loadServers asks updateServers for a refresh first. The refresh still
     * goes through the time gate, so it hits the network only when the interval has passed.
     */
    public static Server loadServer(Context context) {
        boolean update = true;
        return loadCurrentServer(context, update);
    }

    /**
     * Automatic pick with no progress callback, so reportStep does nothing.
     */
    public static Server loadServerAuto(Context context, boolean checkReachable) {
        return ServerHelper.loadAutoServer(context, checkReachable, null);
    }

    /**
     * Finds the server whose id matches the stored last server id. If none matches, it falls back
     * to the protocol's placeholder, stores that placeholder's URL and resets the stored id to -1,
     * which isBestServerMode reads as automatic mode.
     */
    public static Server loadSelectedServer(Context context, List<Server> list, int proType) {
        ToolboxLog.info(TAG, "VPN::loadSelectedServer ");

        Server res = null;
        try {
            // The AUTO placeholder built by loadServers has id -1, so a stored -1 matches it here
            // when it is in the list.
            int lastServerId = PreferenceStore.getInstance(context).readLastServerId();
            for (int i = 0; i < list.size(); i++) {
                Server item = list.get(i);
                if (item.getId() == lastServerId) {

                    ToolboxLog.info(TAG, "VPN::loadSelectedServer, readLastServerId=" + lastServerId);
                    res = item;
                    break;
                }
            }
            // No stored id matched. For a protocol number other than 0 or 1, res stays null,
            // res.getHost() throws into the catch, and the method returns null.
            if (null == res) {
                if (0 == proType) {
                    PreferenceStore.getInstance(context).writeSsServerUrl(ServerInfo.createLocal().getFullUrl());
                    res = ServerInfo.createLocal();
                } else if (1 == proType) {
                    PreferenceStore.getInstance(context).writeOvServerUrl(OpenVpnServerConfig.createDefault().getFullUrl());
                    res = OpenVpnServerConfig.createDefault();
                }
                // Writing -1 switches the app into best-server mode, because isBestServerMode
                // tests for -1.
                PreferenceStore.getInstance(context).writeLastServerId(-1);
                ToolboxLog.info(TAG, "VPN::loadSelectedServer, writeLastServerId=-1, " + res.getHost());
            }

        } catch (Throwable err) {
            // Any failure, including a null list, is logged and the method returns whatever res
            // held at that moment.
            err.printStackTrace();
            ToolboxLog.error(TAG, "VPN::loadSelectedServer, Throwable=" + err);
        }

        ToolboxLog.info(TAG, "SS::loadSelectedServer, res = " + res);
        return res;
    }

    /**
     * The stored protocol chooses which database table loadServers reads and which placeholder
     * comes first.
     */
    public static Server loadCurrentServer(Context context, boolean update) {
        int proType = PreferenceStore.getInstance(context).getVpnProtocol();
        List<Server> list = loadServers(context, proType, update);
        return loadSelectedServer(context, list, proType);
    }

    /**
     * Returns the protocol's full server list, placeholder included. When the gas level is 0,
     * every entry whose isShare() is false is removed, placeholder included.
     */
    public static List<Server> loadFreeServers(Context context, int proType) {
        int gas_level = VipHelper.getInstance(context).getGasLevel();
        ToolboxLog.info(TAG, "USG::loadFreeServers, getLevel=" + gas_level);

        // get the complete server list
        List<Server> list = loadServers(context, proType);
        // filter free servers only, if user is not vip
        if (VipHelper.getInstance(context).getGasLevel() == 0) {
            // Walks from the end so that list.remove(i) does not shift the items still waiting to
            // be checked.
            for (int i = list.size() - 1; i >= 0; i--) {
                Server item = list.get(i);
                ToolboxLog.info(TAG, "USG::loadFreeServers, server=" + item.getHost() + ", share=" + item.isShare());
                if (!item.isShare()) {
                    ToolboxLog.info(TAG, "USG::loadFreeServers, remove=" + item.getHost());
                    list.remove(i);
                }
            }
        }
        ToolboxLog.info(TAG, "USG::loadFreeServers, list::size=" + list.size());
        return list;
    }

    /**
     * Returns ServerInfo.createDefault() if any step throws, for example when the server list is
     * empty. Otherwise it returns the first reachable server or the top-ranked one. progressLoop
     * receives a text label before each of the three steps.
     */
    public static Server loadAutoServer(Context context , final boolean checkReachable , TaskCallback progressLoop) {
        ToolboxLog.info(TAG, "USG::SOC::loadAutoServer ");
        // This default is the result only when an exception ends the method early.
        Server res = ServerInfo.createDefault();

        try {
            int proType = PreferenceStore.getInstance(context).getVpnProtocol();

            ServerHelper.reportStep(progressLoop , "1, loadFreeServers");
            List<Server> servers = ServerHelper.loadFreeServers(context, proType);
            ToolboxLog.info(TAG, "USG::SOC::loadAutoServer, size=" + servers.size() + ", servers=" + servers);
            // nextInt(0) throws on an empty list, so an empty free list drops into the catch and
            // the default server is returned. The random pick is replaced by the later steps
            // unless one of them throws.
            final int pos = new Random().nextInt(servers.size()) % servers.size();
            res = servers.get(pos);
            ToolboxLog.info(TAG, "USG::SOC::loadAutoServer, random=" + pos + " / " + servers.size() + " = " + res.getHost());

            ServerHelper.reportStep(progressLoop , "2, loadUsages");
            // loadUsages removes duplicate hosts and sorts the list by signal, highest first, so
            // index 0 is the best-ranked server.
            servers = ServerHelper.loadUsages(context, servers);
            ToolboxLog.info(TAG, "USG::SOC::loadAutoServer, size=" + servers.size() + ", usages=" + ListUtil.toBuilder(servers));

            ServerHelper.reportStep(progressLoop , "3, loadReachable");
            // Without probing, the highest-signal server is taken as is. With probing, the result
            // is whichever server answers first, not necessarily the highest ranked.
            if (checkReachable) {
                res = ServerHelper.loadReachableServer(servers, proType);
            } else {
                // servers.get(0) throws when loadUsages left an empty list, and the catch then
                // keeps the random pick.
                res = servers.get(0);
            }

        } catch (Throwable err) {
            ToolboxLog.error(TAG, "USG::SOC::loadAutoServer, Throwable=" + err);
        }
        ToolboxLog.info(TAG, "USG::SOC::loadAutoServer, res=" + res);
        return res;
    }

    /**
     * checks the servers in parallel and returns the first one found reachable, else the default server
     */
    private static Server loadReachableServer(List<Server> servers, int proType) {
        // Returns ServerInfo.createDefault() when no probe succeeds or something throws. The pool
        // is always shut down in finally.
        ToolboxLog.info(TAG, "loadReachable, size=" + servers.size() + ", usages=" + ListUtil.toBuilder(servers));
        Server res = ServerInfo.createDefault();

        // The timestamp makes the pool name distinct for each call, so the shutdown in finally
        // closes only this call's pool.
        String poolName = "loadReachable_" + System.currentTimeMillis();
        ThreadPoolExecutor executor = null;
        try {
            // The pool size is derived from the list length by MathUtil.clamp.
            executor = ThreadPools.getPool(poolName, MathUtil.clamp(1, servers.size(), 16));

            // Probe callbacks add to this list from several pool threads, so it is synchronized.
            // Its first element is the server that was added first.
            final List<Server> reachableList = Collections.synchronizedList(new ArrayList<Server>());
            // One count per server. An unreachable server takes one count away, and the first
            // reachable server takes away all remaining counts. So await returns either on the
            // first success or after every probe has failed. An empty list gives a zero count, and
            // await returns at once.
            final CountDownLatch counter = new CountDownLatch(servers.size());
            for (int i = 0; i < servers.size(); i++) {
                final int pos = i;
                // pos is copied into a final local so the lambda can capture it.
                executor.execute(() -> ServerHelper.checkServerAt(servers, pos, proType, reachableList, counter));
            }
            // Blocks the calling thread until the latch reaches zero.
            counter.await();

            // Probes still running may add more servers after await returns, but only the first
            // entry is used.
            if (reachableList.size() > 0)
                res = reachableList.get(0);
            ToolboxLog.info(TAG, "loadReachable, size=" + reachableList.size() + ", reachableList=" + ListUtil.toBuilder(reachableList));
        } catch (Throwable err) {
            ToolboxLog.error(TAG, "loadReachable, Throwable=" + err);
            err.printStackTrace();
        } finally {
            ThreadPools.shutdownPool(poolName, executor);
        }
        return res;
    }

    /**
     * Refreshes through the time gate, with no country.
     */
    public static List<Server> loadServers(Context context, int proType) {
        String country = "";
        boolean update = true;
        return loadServers(context, proType, country, update);
    }

    /**
     * Same as above, but lets the caller skip the refresh.
     */
    public static List<Server> loadServers(Context context, int proType, boolean update) {
        String country = "";
        return loadServers(context, proType, country, update);
    }

    /**
     * Builds the list in this order: protocol placeholder, then enabled database rows. Every entry
     * is then marked selected or not against the stored last server id. On any exception the list
     * holds only OpenVpnServerConfig.createDefault(), whatever the protocol.
     */
    public static List<Server> loadServers(Context context, int proType, String country, boolean update) {
        ToolboxLog.info(TAG, "API::LIST::loadServers, protocol=" + proType + ", country=" + country + ", update=" + update);

        List<Server> list = new ArrayList<Server>();

        try {
            // The refresh runs before the query, so a successful download is in the database by
            // the time it is read.
            if (update) {
                ServerHelper.updateServers(context, country);
            }

            // The placeholder always comes first. For protocol 0 it is the local ServerInfo, and
            // for protocol 1 it is the OpenVpn AUTO entry.
            if (0 == proType) {
                list.add(ServerInfo.createLocal());
            } else if (1 == proType) {
                list.add(OpenVpnServerConfig.createAuto());
            }

            // For a protocol number other than 0 or 1, values stays null. values.size() then
            // throws, and the catch returns only the OpenVpn default.
            List<ContentValues> values = null;
            if (0 == proType) {
                values = ServerListDbHelper.getInstance(context).queryAllServers();
            } else if (1 == proType) {
                values = ServerListDbHelper.getInstance(context).openVpnServerDb.queryAll();
            }
            ToolboxLog.info(TAG, "API::LIST::loadServers, size=" + values.size() + ", values=" + values);

            // Each database row becomes a Server of the protocol's type. The row must carry the
            // columns named below; a missing "id" throws when it is unboxed, which ends the whole
            // load in the catch.
            for (int i = 0; i < values.size(); i++) {
                ContentValues item = values.get(i);

                Server server = null;
                if (0 == proType) {
                    ServerInfo ss = new ServerInfo();
                    ss.serverId = item.getAsInteger("id");
                    ss.setHost(item.getAsString("host"));
                    ss.setPort(item.getAsString("port"));
                    ss.setProtocol(item.getAsString("protocol"));

                    ss.setCountry(item.getAsString("country"));
                    ss.setDistrict(item.getAsString("district"));
                    ss.setState(item.getAsString("state"));
                    // The flags are stored as the text of String.valueOf(boolean). Boolean.valueOf
                    // gives true only for "true" in any letter case, and false for null or any
                    // other text.
                    ss.setVip(Boolean.valueOf(item.getAsString("vip")));
                    ss.setShare(Boolean.valueOf(item.getAsString("share")));

                    // The password is not read from the database row. It comes from the native
                    // call, the same value for every row.
                    NdkJniUtils ndk = new NdkJniUtils();
                    String pwd = ndk.getCLanguageString();
                    ss.password = pwd;

                    // method, encode and tcpPorts are plain fields on ServerInfo and are set
                    // directly, without setters.
                    ss.method = item.getAsString("method");
                    ss.encode = item.getAsString("encode");
                    // tcp_port holds the JSON text of the port array that saveSsServersToDb
                    // stored, or the text "null" when the feed had none.
                    ss.tcpPorts = item.getAsString("tcp_port");
                    server = ss;

                    ToolboxLog.info(TAG, "API::LIST::loadServers, add=" + ss.getHostWithScheme() + ", tcp_port=" + ss.tcpPorts);

                } else if (1 == proType) {
                    OpenVpnServerConfig ov = new OpenVpnServerConfig();
                    ov.id = item.getAsInteger("id");
                    ov.setHost(item.getAsString("host"));
                    ov.setPort(item.getAsString("port"));
                    ov.setProtocol(item.getAsString("protocol"));

                    ov.setCountry(item.getAsString("country"));
                    ov.setDistrict(item.getAsString("district"));
                    ov.setState(item.getAsString("state"));
                    ov.setVip(Boolean.valueOf(item.getAsString("vip")));
                    ov.setShare(Boolean.valueOf(item.getAsString("share")));

                    ov.auth = item.getAsString("auth");
                    ov.cipher = item.getAsString("cipher");
                    ov.tlProto = item.getAsString("tl_proto");
                    ov.tcpPorts = item.getAsString("tcp_port");
                    server = ov;

                    ToolboxLog.info(TAG, "API::LIST::loadServers, add=" + ov.getHostWithScheme() + ", tcp_port=" + ov.tcpPorts);

                }
                // Rows whose state is not exactly "enabled" are left out. This matters for OpenVpn
                // rows, which saveOvServersToDb stores whatever their state.
                if (server != null && "enabled".equals(server.getState())) {
                    ToolboxLog.info(TAG, "API::LIST::loadServers, add=" + server.getHostWithScheme() + ", protocol=" + proType);
                    list.add(server);
                }
            }

        } catch (Exception err) {
            // Anything added before the failure is thrown away, so a partial list is never
            // returned.
            list.clear();
            list.add(OpenVpnServerConfig.createDefault());

            err.printStackTrace();
            ToolboxLog.error(TAG, "API::LIST::loadServers, Exception=" + err);
        }
        // the chosen server (by the stored id; the AUTO entry has -1) is marked for the server list screen
        int selectedId = PreferenceStore.getInstance(context).readLastServerId();
        // Compares ids only. Because the placeholders created here carry id -1, a stored -1 marks
        // the AUTO entry.
        for (Server server : list) {
            server.setSelected(server.getId() == selectedId);
        }
        ToolboxLog.info(TAG, "API::LIST::loadServers, size=" + list.size() + ", res=" + list);
        return list;
    }

    /**
     * Dispatches on the runtime type. A Server of any other type starts nothing and logs nothing.
     */
    public static void startVpnService(Context context, Server server) {
        ToolboxLog.info(TAG, "SS::OV::STATUS::startVPNService, " + server.getHostWithScheme());
        if (server instanceof ServerInfo) {
            ServerHelper.startShadowsocksService(context, (ServerInfo) server);
        } else if (server instanceof OpenVpnServerConfig) {
            ServerHelper.startOpenVpnService(context, (OpenVpnServerConfig) server);
        }
    }

    /**
     * Writes the server's country, host and port to PreferenceStore before starting. postLinkLog
     * and logVpnStart later read these values back.
     */
    public static void startOpenVpnService(Context context, OpenVpnServerConfig server) {
        String proxyUrl = null;
        // A server whose host equals its local host is a placeholder, so the default config's
        // proxy URL is used instead.
        if (!server.getLocalHost().equals(server.getHost())) {
            proxyUrl = server.toProxyUrl();
        } else {
            proxyUrl = OpenVpnServerConfig.createDefault().toProxyUrl();
        }
        // These values are stored even if proxyUrl turns out to be null and nothing is started.
        PreferenceStore.getInstance(context).writeCountry(server.country);
        PreferenceStore.getInstance(context).writeHost(server.host);
        PreferenceStore.getInstance(context).writePort(server.port);

        // The OpenVPN start and the start event happen only when a proxy URL exists.
        if (proxyUrl != null) {
            de.blinkt.openvpn.OpenVpnManager.start(context, proxyUrl);
            logVpnStart(context, server);
            ToolboxLog.info(TAG, "OV::startOpenVpnService, proxyUrl=" + proxyUrl);
        }
    }

    /**
     * Starts LocalVpnService with the server's full URL. A null server, a URL that fails
     * isValidServerUrl, or the local placeholder is first replaced by ServerInfo.createDefault().
     */
    public static void startShadowsocksService(Context context, ServerInfo server) {
        NdkJniUtils ndk = new NdkJniUtils();
        ndk.isSignatureMatch();
        boolean checkSign = true;
        ToolboxLog.info(TAG, "SGN::startShadowSocksService, " + checkSign);
        if (!checkSign) {
            throw new VerifyError("VerifyException");
        }

        // The local placeholder is recognized by comparing full URLs, because it has no real
        // endpoint to connect to.
        if (server == null || !ServerHelper.isValidServerUrl(server.getFullUrl())
                || ServerInfo.createLocal().getFullUrl().equals(server.getFullUrl())) {
            server = ServerInfo.createDefault();
        }
        // The stored country is what logVpnStart reads back for the start event.
        PreferenceStore.getInstance(context).writeCountry(server.country);
        PreferenceStore.getInstance(context).writeHost(server.host);
        PreferenceStore.getInstance(context).writePort(server.port);

        // start vpn service

            LocalVpnService.ProxyUrl = server.getFullUrl();
            // LocalVpnService.ProxyUrl is a static field and is assigned before this intent is
            // sent, so the new URL is in place when the service is started.
            Intent intent = new Intent(context, LocalVpnService.class);
            ServiceLauncher.startService(context, intent);
            logVpnStart(context, server);

    }

    /**
     * POSTs device ids, the current host and port, whether best-server mode is on, subscription
     * state and the stored purchase token. Returns the trimmed body for HTTP 200, and "" for any
     * other status or any exception.
     */
    public static String postLinkLog(Context context) {
        String body = "";
        ToolboxLog.info(TAG, "API::BW::postLinkLog ");

        try {
            JSONObject postJson = new JSONObject();
            postJson.put("aid", DeviceUtils.getAndroidId(context));
            postJson.put("gaid", new AdvertisingIdProvider(context).getAdvertisingId());
            postJson.put("auto", ServerHelper.isBestServerMode(context));
            postJson.put("host", PreferenceStore.getInstance(context).getLastHost());
            // Integer.parseInt throws if the stored port is empty or not a number. The catch then
            // skips the request and "" is returned.
            postJson.put("port", Integer.parseInt(PreferenceStore.getInstance(context).readPort()));
            postJson.put("pro", VipHelper.getInstance(context).isSubscribed());
            postJson.put("token", PreferenceStore.getInstance(context).getString("purchase_token", ""));

            postJson.put("app_ver_name", AppInfo.getVersionName(context));
            postJson.put("app_ver_code", AppInfo.getVersionCode(context));

            // The request body is built from the full JSON, token included. Only the logged copy
            // made below drops the token.
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, postJson.toString());
            Request request = new Request.Builder().post(requestBody).url(ApiUrls.getLinkLogUrl()).build();

            // A new client is built on each call, with 10-second connect and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();


            // the purchase token is left out of the log
            JSONObject logJson = new JSONObject(postJson.toString());
            // logJson was parsed from postJson's text, so removing the token here leaves the
            // request body unchanged.
            logJson.remove("token");
            ToolboxLog.info(TAG, "API::BW::postLinkLog postJson=" + logJson);
            // A synchronous call, so this method must run off the main thread.
            Response response = client.newCall(request).execute();
            // Only a 200 body is read. Any other status leaves body empty, and the response is
            // still closed.
            if (response.code() == 200) {
                body = response.body().string().trim();
                ToolboxLog.info(TAG, "API::BW::postLinkLog, body=" + body);
            }
            response.close();
        } catch (Throwable err) {
            ToolboxLog.error(TAG, "API::BW::postLinkLog Throwable=" + err);
        }
        // "" means no server reply was received, or the status was not 200.
        return body;
    }

    /**
     * Wraps a JSON string as a request body with JSON_MEDIA_TYPE.
     */
    private static RequestBody toRequestBody(String value) {
        return RequestBody.create(JSON_MEDIA_TYPE, value);
    }

    /**
     * Sends device ids, the app version and the stored config version, and returns the raw reply
     * only when it is a 200 whose "update" flag is true. Otherwise it returns "", which
     * updateServerList treats as "no change applied".
     */
    public static String loadServerListFromServer(Context context, final String country) {
        ToolboxLog.info(TAG, "API::USG::loadServerListFromServer, " + ApiUrls.getCheckUrl());
        String body = "";
        try {
            JSONObject postJson = new JSONObject();
            postJson.put("aid", DeviceUtils.getAndroidId(context));
            postJson.put("gaid", new AdvertisingIdProvider(context).getAdvertisingId());
            postJson.put("app_ver_name", AppInfo.getVersionName(context));
            postJson.put("app_ver_code", AppInfo.getVersionCode(context));

            // The stored config version goes with the request, so the server can answer that no
            // update is needed.
            HashMap<String, String> map = ServerListDbHelper.getInstance(context).getConfigVersion();
            postJson.put("config_ver_name",map.get("config_ver_name"));
            postJson.put("config_ver_code",map.get("config_ver_code"));
            ToolboxLog.info(TAG, "API::DB::USG::loadServerListFromServer, postJson=" + postJson);

            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, postJson.toString());
            Request request = new Request.Builder().post(requestBody).url(ApiUrls.getCheckUrl()).build();

            // Host names are resolved through resolveHost instead of the system resolver, with
            // 5-second timeouts.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .dns(host -> resolveHost(host))
                    .build();

            Response response = client.newCall(request).execute();
            ToolboxLog.info(TAG, "API::USG::loadServerListFromServer, response=" + response);
            // A body that is not JSON, or that has no boolean "update", throws into the catch and
            // returns "".
            if (response.code() == 200) {
                String responseBody = response.body().string().trim();
                JSONObject json = new JSONObject(responseBody);
                ToolboxLog.info(TAG, "API::USG::loadServerListFromServer, body=" + responseBody);

                // With update=false the body is dropped, even though the request succeeded.
                boolean up = json.getBoolean("update");
                if (up) {
                    body = responseBody;
                }
            }
            response.close();
        } catch (Throwable err) {
            ToolboxLog.error(TAG, "API::USG::loadServerListFromServer, Throwable=" + err);
        }

        return body;
    }

    /**
     * OkHttp Dns hook for the list request. DnsResolver.lookup is called with 3 as its second
     * argument.
     */
    private static List resolveHost(String host) throws UnknownHostException {
        return DnsResolver.lookup(host, 3);
    }

    /**
     * App (on Shadowsocks CONNECTED): whether the server list is due, by the same TimeGate on the interval
     * preference as updateServers(Context, String); updateServers(Context) then does the refresh.
     */
    public static boolean shouldUpdateServers(Context context) {
        // The interval defaults to 21600000 ms, which is 6 hours (21600000 / 3600000). The same
        // preference key serves as both the interval setting and the TimeGate key.
        long duraMillis = PreferenceStore.getInstance(context).getLong("server_list_api_update_interval_millis", 21600000L);
        return TimeGate.isTimeUp(context, "server_list_api_update_interval_millis", duraMillis);
    }

    /**
     * Refreshes without checking the time gate. The gate time is saved only when updateServerList
     * reports success, so a failed refresh leaves the gate due.
     */
    public static void updateServers(Context context) {
        if (ServerHelper.updateServerList(context, "")) {
            TimeGate.saveTime(context, "server_list_api_update_interval_millis", System.currentTimeMillis());
        }
    }

    /**
     * Gated refresh. If TimeGate says the interval has passed, the list is refreshed, and the time
     * is saved only on success, so a failure is retried on the next call. Errors are swallowed, so
     * loadServers goes on with whatever the database already holds.
     */
    public static void updateServers(Context context, final String country) {
        try {
            // Example: with the 6-hour default and a last saved time 7 hours ago, the gate is up
            // and a download happens. At 5 hours it is skipped.
            long duraMillis = PreferenceStore.getInstance(context).getLong("server_list_api_update_interval_millis", 21600000L);

            boolean isTimeUp = TimeGate.isTimeUp(context, "server_list_api_update_interval_millis", duraMillis);
            ToolboxLog.info(TAG, "API::LIST::updateServers, isTimeUp=" + isTimeUp + ", " + duraMillis);
            // When isTimeUp is false, nothing is fetched and the saved time stays as it was.
            if (isTimeUp) {
                boolean success = ServerHelper.updateServerList(context, country);
                // Only a true result moves the gate forward. An empty reply or a parse failure
                // returns false, so the next call tries again.
                if (success) {
                    TimeGate.saveTime(context, "server_list_api_update_interval_millis", System.currentTimeMillis());
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns false when nothing was downloaded or applied, or when an exception occurs. Returns
     * true when the version code matches the stored one, or when both lists were saved and the new
     * version recorded.
     */
    private static boolean updateServerList(Context context, final String country) {
        ToolboxLog.info(TAG, "API::DB::OV::updateServerList ");
        boolean res = true;
        try {
            String serverStr = ServerHelper.loadServerListFromServer(context, country);
            ToolboxLog.info(TAG, "API::DB::OV::updateServerList, serverStr=" + serverStr);
            // The body is empty on a network error, on a non-200 status, or when the server says
            // update=false.
            if (TextUtils.isEmpty(serverStr)) {
                return false;
            }

            // Gson parses the body a second time, after the org.json check in
            // loadServerListFromServer.
            JsonObject allObj = new JsonParser().parse(serverStr).getAsJsonObject();
            String cfgVerCode = ServerHelper.getJsonString(allObj, "version_code");
            String cfgVerName = ServerHelper.getJsonString(allObj, "version_name");

            HashMap<String, String> map = ServerListDbHelper.getInstance(context).getConfigVersion();

            String oldVerCode = map.get("config_ver_code");
            ToolboxLog.info(TAG, "API::DB::OV::updateServerList, " + cfgVerCode + " ?= " + oldVerCode + ", allJson=" + allObj);
            // A missing "version_code" makes cfgVerCode null. equals then throws, and the method
            // returns false before any table is touched.
            if (cfgVerCode.equals(oldVerCode)) {
                return true;
            }

            // both lists are read before the tables are emptied; the version is stored once they are saved
            JsonArray ssServerArr = allObj.get("server_list").getAsJsonArray();
            // allObj.get returns null for a missing key, so getAsJsonArray throws here, before
            // clearServers runs. The existing tables then survive a reply that is missing a list.
            JsonArray ovServerArr = allObj.get("v_server_list").getAsJsonArray();
            // From this point on the tables are empty until the saves below finish. A failure in a
            // save leaves them partly filled, with the old version still stored, so the next
            // refresh does not take the version-match shortcut.
            ServerListDbHelper.getInstance(context).clearServers();

            ToolboxLog.info(TAG, "API::DB::OV::updateServerList, cfgVerCode=" + cfgVerCode);

            // Both saves run only after both arrays were read successfully.
            if (ssServerArr != null) {
                ToolboxLog.info(TAG, "API::DB::OV::updateServerList, ssServerArr = " + ssServerArr.size());
                ServerHelper.saveSsServersToDb(context, ssServerArr);
            }

            if (ovServerArr != null) {
                ToolboxLog.info(TAG, "API::DB::OV::updateServerList, ovServerArr = " + ovServerArr.size());
                ServerHelper.saveOvServersToDb(context, ovServerArr);
            }
            // Recording the version last means an interrupted save is not mistaken for an
            // up-to-date database.
            ServerListDbHelper.getInstance(context).setConfigVersion(cfgVerCode, cfgVerName);

        } catch (Exception err) {
            err.printStackTrace();
            ToolboxLog.error(TAG, "API::DB::OV::updateServerList Exception=" + err);
            res = false;
        }
        return res;
    }

    /**
     * Converts each array element to a ServerInfo and stores it with insertOrUpdateServer. Only
     * elements whose state is "enabled" are stored. An element that is not an object throws out of
     * the loop.
     */
    private static void saveSsServersToDb(Context context, JsonArray serverArr) {
        ToolboxLog.error(TAG, "DB::updateDbForSS");
        for (int i = 0; i < serverArr.size(); i++) {
            JsonObject serverObj = serverArr.get(i).getAsJsonObject();

            ServerInfo server = new ServerInfo();
            // A missing or non-numeric id becomes -1.
            server.serverId = ServerHelper.getJsonInt(serverObj, "id", -1);
            server.protocol = ServerHelper.getJsonString(serverObj, "protocol");
            server.method = ServerHelper.getJsonString(serverObj, "method");
            server.host = ServerHelper.getJsonString(serverObj, "host");
            server.port = ServerHelper.getJsonString(serverObj, "port");
            server.encode = ServerHelper.getJsonString(serverObj, "encode");

            server.country = ServerHelper.getJsonString(serverObj, "country");
            server.district = ServerHelper.getJsonString(serverObj, "district");
            server.state = ServerHelper.getJsonString(serverObj, "state");
            // vip and share default to false, and they are stored as the text "true" or "false",
            // which is what loadServers reads back.
            server.vip = ServerHelper.getJsonBoolean(serverObj, "vip", false);
            server.share = ServerHelper.getJsonBoolean(serverObj, "share", false);
            server.state = ServerHelper.getJsonString(serverObj, "state");

            // String.valueOf turns the array into its JSON text, for example ["443","8443"]. A
            // missing tcp_port gives a null array and is stored as the four-letter text "null".
            server.tcpPorts = String.valueOf(ServerHelper.getJsonArray(serverObj, "tcp_port", null));

            // Disabled rows are skipped here, unlike in saveOvServersToDb.
            if ("enabled".equals(server.state)) {
                ToolboxLog.info(TAG, "DB::updateDbForSS, insertOrUpdate=" + server.getHostWithScheme() + ", share=" + server.share);
                ServerListDbHelper.getInstance(context).insertOrUpdateServer(server.serverId,
                        server.host, server.port,
                        server.protocol, server.method, server.encode,
                        server.country, server.district, server.state,
                        String.valueOf(server.vip),
                        String.valueOf(server.share), server.tcpPorts);
            }
        }
    }

    /**
     * Converts each array element to an OpenVpnServerConfig and stores it through
     * openVpnServerDb.insertOrUpdate, whatever its state. loadServers drops the rows that are not
     * enabled when it reads them.
     */
    private static void saveOvServersToDb(Context context, JsonArray serverArr) {
        ToolboxLog.info(TAG, "DB::OV::updateDbForOV, serverArr = " + serverArr);

        for (int i = 0; i < serverArr.size(); i++) {
            JsonObject serverObj = serverArr.get(i).getAsJsonObject();
            ToolboxLog.info(TAG, "DB::OV::updateDbForOV, serverObj = " + serverObj);

            OpenVpnServerConfig server = new OpenVpnServerConfig();
            // Same id default as the Shadowsocks rows: -1 when missing or not a number.
            server.id = ServerHelper.getJsonInt(serverObj, "id", -1);
            server.host = ServerHelper.getJsonString(serverObj, "host");
            server.port = ServerHelper.getJsonString(serverObj, "port");

            server.country = ServerHelper.getJsonString(serverObj, "country");
            server.district = ServerHelper.getJsonString(serverObj, "district");
            server.state = ServerHelper.getJsonString(serverObj, "state");
            server.vip = ServerHelper.getJsonBoolean(serverObj, "vip", false);
            server.share = ServerHelper.getJsonBoolean(serverObj, "share", false);
            server.auth = ServerHelper.getJsonString(serverObj, "auth");
            server.cipher = ServerHelper.getJsonString(serverObj, "cipher");
            // The transport protocol comes from the feed's "protocol" key and is stored in
            // tlProto. loadServers reads it back from the "tl_proto" column.
            server.tlProto = ServerHelper.getJsonString(serverObj, "protocol");
            // Same array-to-text conversion as for Shadowsocks servers. A missing key is stored as
            // "null".
            server.tcpPorts = String.valueOf(ServerHelper.getJsonArray(serverObj, "tcp_port", null));

            ToolboxLog.info(TAG, "DB::OV::updateDbForOV, insertOrUpdate=" + server.getHostWithScheme() + ", model.tcp_port=" + server.tcpPorts);
            ToolboxLog.info(TAG, "DB::OV::INIT::updateDbForOV, insertOrUpdate=" + server.getHostWithScheme() + ", tcp_port=" + server.tcpPorts + ", " + serverArr.size());
            // Every row is written. The state filter is applied when the rows are read back.
            ServerListDbHelper.getInstance(context).openVpnServerDb.insertOrUpdate(server.id,
                    server.host, server.port,
                    server.country, server.district, server.state,
                    String.valueOf(server.vip),
                    String.valueOf(server.share),
                    server.auth, server.cipher, server.tlProto, server.tcpPorts);
        }
    }

    /**
     * Changes the given list in place and returns that same list. Duplicate hosts are removed,
     * each server gets a signal from the usage API, the cached usages or a random fallback, and
     * the list is sorted by signal, highest first. Any outer failure leaves the list however far
     * it got.
     */
    public static List<Server> loadUsages(Context context, List<Server> servers) {
        try {
            ToolboxLog.info(TAG, "USG::loadUsages, api_balance=" + ApiUrls.getBalanceUrl());
            ToolboxLog.info(TAG, "USG::loadUsages, length=" + servers.size() + ", servers=" + servers);
            // The tracking set is separate from the list so each host is kept only once.
            HashSet<String> seenHosts = new HashSet<String>();
            // Walking backwards keeps each host's last occurrence and removes earlier ones. For
            // example, hosts [a, b, a] become [b, a].
            for (int i = servers.size() - 1; i >= 0; i--) {
                Server server = servers.get(i);
                String host = server.getHost();
                if (!seenHosts.contains(host)) {
                    seenHosts.add(host);
                } else {
                    servers.remove(i);
                }
            }
            // The request carries the deduplicated hosts and the stored country.
            JSONArray jsonArray = ServerHelper.hostsToJsonArray(servers);
            JSONObject postJson = new JSONObject();
            postJson.put("hosts", jsonArray);
            postJson.put("country", PreferenceStore.getInstance(context).readCountry());
            RequestBody requestBody = buildJsonRequestBody(postJson);
            Request request = new Request.Builder().post(requestBody).url(ApiUrls.getBalanceUrl()).build();

            // Short 3-second timeouts, with host names resolved through resolveUsageHost.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .dns(host -> resolveUsageHost(host))
                    .build();

            ToolboxLog.info(TAG, "USG::loadUsages, length=" + jsonArray.length() + ", hostsJson=" + jsonArray);

            // Stays 0 if the call throws before a status arrives, which sends the code into the
            // fallback below.
            int status_code = 0;
            try {

                // Synchronous network call on the caller's thread.
                Response response = client.newCall(request).execute();
                status_code = response.code();
                if (status_code == 200) {
                    String body = response.body().string().trim();
                    JSONObject json = new JSONObject(body);
                    JSONArray jsonArr = json.getJSONArray("server_usage");
                    ToolboxLog.info(TAG, "USG::loadUsages, response=" + jsonArr.length() + ", " + jsonArr);
                    // The whole usage cache is replaced by this response, so hosts missing from it
                    // lose their cached usage.
                    ServerListDbHelper.getInstance(context).clearUsages();
                    for (int i = 0; i < jsonArr.length(); i++) {
                        try {
                            JSONObject server = (JSONObject) jsonArr.get(i);
                            // Entries without both fields are skipped. A failure while parsing one
                            // entry is logged, and the loop moves on to the next.
                            if (server.has("host") && server.has("usage")) {
                                String host = server.getString("host");
                                int usage = Integer.valueOf(server.getString("usage"));
                                // Signal is the inverse of usage. For example, usage 30 gives
                                // signal 70, and usage 100 gives 0. Servers not named in the
                                // response keep whatever signal they had before.
                                int signal = 100 - usage;
                                for (Server item : servers) {
                                    if (item.getHost().equals(host)) {
                                        item.setSignal(signal);
                                        ToolboxLog.info(TAG, "USG::loadUsage, HTTP_OK server=" + item + ", usage=" + usage);
                                    }
                                }
                                // The usage is cached by host even if no server in the list has
                                // that host.
                                ServerListDbHelper.getInstance(context).saveUsage(host, usage);
                            }
                        } catch (Throwable err) {
                            // Only this entry is lost. The loop continues with the next one.
                            ToolboxLog.error(TAG, "USG::loadUsages, i=" + i + ", HTTP_OK, Throwable=" + err);
                        }
                    }
                }
                response.close();
            } catch (Throwable err) {
                ToolboxLog.error(TAG, "USG::loadUsage, Throwable=" + err);
            }

            // response error, load usage from database
            if (status_code != 200) {
                // Cached usages from an earlier successful call are used first, with the same 100
                // - usage conversion. Hosts that are not in the cache keep their current signal.
                if (ServerListDbHelper.getInstance(context).getUsagesCount() > 0) {
                    Bundle usages = ServerListDbHelper.getInstance(context).getUsages();
                    for (Server item : servers) {
                        if (usages.containsKey(item.getHost())) {
                            int usage = usages.getInt(item.getHost());
                            int signal = 100 - usage;
                            item.setSignal(signal);
                            ToolboxLog.info(TAG, "USG::loadUsages, DBCache server=" + item.getHost() + ", signal=" + item.getSignal());
                        }
                    }

                }
                // no cached usages: the first part of the list gets a random signal, the rest none
                else {
                    // Example with 10 servers: topN is (10 * 4.0 / 14.0) = 2.857, cast to 2.
                    // Indices 0, 1 and 2 then get a random signal and indices 3 to 9 get 0, so the
                    // comparison i <= topN covers topN + 1 servers.
                    for (int i = 0; i < servers.size(); i++) {
                        Server item = servers.get(i);
                        // topN depends only on the list size, so it is the same on every pass of
                        // the loop.
                        int topN = (int) ((servers.size() * 4.0f) / 14.0f);
                        if (i <= topN) {
                            // nextInt(50) gives 0 to 49, so the signal lands between 51 and 100.
                            int sig = 100 - new Random().nextInt(50);
                            item.setSignal(sig);
                        } else {
                            item.setSignal(0);
                        }
                        ToolboxLog.info(TAG, String.format("USG::loadUsages, topN=%1d, server=%2s, signal=%3d",
                                topN, item.getHost(), item.getSignal()));
                    }
                }
            }

            // sort by signal strength descending order
            Collections.sort(servers, new Comparator<Server>() {
                // Returns a negative value when o1's signal is higher, which puts higher signals
                // first. For example, 80 against 60 gives -20.
                public int compareSignal(Server o1, Server o2) {
                    // Signals here stay within small ranges, so the subtraction cannot overflow.
                    return -o1.getSignal() + o2.getSignal();
                }

                // Collections.sort is stable, so servers with equal signals keep the order they
                // had after deduplication.
                @Override
                public int compare(Server o1, Server o2) {
                    return compareSignal(o1, o2);
                }
            });
            ToolboxLog.info(TAG, "USG::loadUsages, size=" + servers.size() + ", servers=" +
                    ListUtil.toBuilder(servers));

        } catch (Throwable err) {
            ToolboxLog.error(TAG, "USG::loadUsages, Throwable=" + err);
        }
        ToolboxLog.info(TAG, "USG::loadUsages, res=" + servers);
        // The same list object that was passed in, now deduplicated and sorted.
        return servers;
    }

    /**
     * OkHttp Dns hook for the usage request. It makes the same DnsResolver.lookup call as
     * resolveHost.
     */
    private static List resolveUsageHost(String host) throws UnknownHostException {
        return DnsResolver.lookup(host, 3);
    }

    /**
     * Serializes the JSON object and wraps it as a JSON request body.
     */
    private static RequestBody buildJsonRequestBody(JSONObject postJson) {
        return toRequestBody(postJson.toString());
    }

    /**
     * Lists each server's host in list order. Duplicates are kept, so callers deduplicate first.
     */
    public static JSONArray hostsToJsonArray(List<Server> servers) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < servers.size(); i++) {
            Server item = servers.get(i);
            String host = item.getHost();
            jsonArray.put(host);
        }
        return jsonArray;
    }

    /**
     * True when a network interface named tun0 or ppp0 is up and has at least one address. It
     * returns false on any exception, or when the interface list is null.
     */
    public static boolean isVpnConnected() {
        boolean ret = false;
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    // Interfaces that are down, or that have no addresses yet, do not count as a
                    // connected tunnel.
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    // Only these two interface names are recognized. A tunnel under any other name
                    // gives false.
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return ret;
    }

    /**
     * The stored id -1, which loadSelectedServer writes when it falls back, means automatic
     * best-server mode.
     */
    public static boolean isBestServerMode(Context context) {
        return -1 == PreferenceStore.getInstance(context).readLastServerId();
    }

    public static boolean isValidServerUrl(String url) {
        boolean res = false;
        try {
            if (null != url && !url.isEmpty()) {
                if (url.startsWith("ss://")) {
                    return true;
                }

                // The scheme comparison is case-sensitive, so "HTTP" is rejected.
                Uri uri = Uri.parse(url);
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    if (uri.getHost() != null) {
                        return true;
                    }
                }
            }
        } catch (Exception err) {

        }
        // Every path that does not return true earlier falls through to false here.
        return res;
    }

    /**
     * ServerInfo servers are probed on their own port, and OpenVpn servers always on port 80.
     * Servers of any other type are never probed, and their callback is never called.
     */
    private static void checkReachable(Server server, int proType, ReachableCallback callback) {
        if (server instanceof ServerInfo) {
            testReachable(server.getHost(), server.getPort(), proType, callback);
        } else if (server instanceof OpenVpnServerConfig) {
            // Port 80 is used for OpenVpn servers whatever port they store.
            testReachable(server.getHost(), "80", proType, callback);
        }
    }

    /**
     * Runs the connect check on the current thread and reports the result to the callback on that
     * same thread. A protocol number other than 0 or 1 reports false.
     */
    private static void testReachable(String host, String port, int proType, ReachableCallback callback) {
        ToolboxLog.info(TAG, "loadReachable, =============================== " + ",Thread=" + Thread.currentThread().getName());
        ToolboxLog.info(TAG, "loadReachable, host=" + host + ", port=" + port);
        boolean ret = false;
        // Both protocols make the same SocketUtil.canConnect call. Only the log text differs.
        if (0 == proType) {
            ret = SocketUtil.canConnect(host, port);
            ToolboxLog.info(TAG, "loadReachable, ss Reachable=" + ret + ", host=" + host + ", port=" + port + " ,Thread=" + Thread.currentThread().getName());
        } else if (1 == proType) {
            ret = SocketUtil.canConnect(host, port);
            ToolboxLog.info(TAG, "loadReachable, ov Reachable=" + ret + ", host=" + host + ", port=" + port + " ,Thread=" + Thread.currentThread().getName());
        }
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            callback.onReachable(ret);
        }
    }

    /**
     * Runs on a pool thread and probes one list entry. Exceptions are logged and not passed on.
     */
    private static void checkServerAt(List<Server> servers, int pos, int proType, List<Server> reachableList, CountDownLatch counter) {
        try {
            Server server = servers.get(pos);
            // The callback captures this server, so the right entry is added to the reachable
            // list.
            checkReachable(server, proType, (reachable) -> ServerHelper.addIfReachable(reachableList, server, counter, reachable));
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * A reachable server is appended and the whole latch is released, waking loadReachableServer
     * at once. An unreachable one takes away a single count.
     */
    private static void addIfReachable(List<Server> reachableList, Server server, CountDownLatch counter, boolean reachable) {
        if (reachable) {
            reachableList.add(server);
            // Servers found reachable after the latch is at zero are still appended, but the
            // waiter has already read index 0.
            ServerHelper.countDownAll(counter);
        } else {
            // One count for each failed probe, so the waiter wakes after the last failure when
            // nothing is reachable.
            counter.countDown();
        }
    }

    /**
     * CountDownLatch has no call that drops straight to zero, so it is counted down until it
     * reaches zero.
     */
    private static void countDownAll(CountDownLatch counter) {
        // Another thread may count down at the same moment. countDown at zero has no effect, so
        // the loop still ends.
        while (counter.getCount() > 0) {
            counter.countDown();
        }
    }

    /**
     * Forwards the step arguments to the callback when one was given. With a null callback it does
     * nothing.
     */
    private static void reportStep(TaskCallback progressLoop, Object... args) {
        if (progressLoop != null) {
            progressLoop.onCall(args);
        }
    }

    /**
     * When not in Shadowsocks mode, the answer comes from VpnStatus. In Shadowsocks mode,
     * LocalVpnService must be flagged as running and a tun0 or ppp0 interface must be up.
     */
    public static boolean isAppConnected(Context context) {
        ToolboxLog.info(TAG, "OV::checkAppConnected, protocol=" + PreferenceStore.getInstance(context).getVpnProtocol());

        boolean res = true;
        // The check depends on PreferenceStore.isShadowsocksMode(), not on the protocol number
        // that is logged above.
        if (!PreferenceStore.getInstance(context).isShadowsocksMode()) {
            res = VpnStatus.isVPNActive();
        } else {
            // Both checks are needed: the service flag alone would not show that a tunnel
            // interface exists.
            boolean running = LocalVpnService.IsRunning;
            boolean vpnConnected = ServerHelper.isVpnConnected();
            ToolboxLog.info(TAG, "OV::checkAppConnected, serviceRunning=" + running + ", vpnConnected=" + vpnConnected);
            // For example, the service running while no tunnel interface is up gives false.
            res = running && vpnConnected;
        }
        ToolboxLog.info(TAG, "OV::checkAppConnected, res=" + res);
        return res;
    }

    /**
     * Returns the value under key as an int. A missing key, a JSON null or a non-numeric value
     * makes the Gson call throw, and def is returned. It logs only when App.isInitialized is set.
     */
    public static int getJsonInt(JsonObject jsonObject, String key, int def) {
        if (App.isInitialized) ToolboxLog.info(TAG, "getJsonStr " + key + ", " + def);
        try {
            // jsonObject.get returns null for a missing key. The resulting exception is what sends
            // a missing key to the default.
            def = jsonObject.get(key).getAsInt();
        } catch (Throwable err) {
            if (App.isInitialized) ToolboxLog.info(TAG, "getJsonStr " + key + " = " + err);
        }
        if (App.isInitialized) ToolboxLog.info(TAG, "getJsonStr " + key + " = " + def);
        return def;
    }

    /**
     * Same pattern as getJsonInt but with no logging. Any failure, including a missing key,
     * returns def.
     */
    public static boolean getJsonBoolean(JsonObject jsonObject, String key, boolean def) {
        try {
            def = jsonObject.get(key).getAsBoolean();
        } catch (Throwable err) {

        }
        return def;
    }

    /**
     * Defaults to null, so callers that compare the result must allow for a missing key.
     */
    public static String getJsonString(JsonObject jsonObject, String key) {
        return getJsonString(jsonObject, key, null);
    }

    /**
     * Returns def when the key is missing or its value is not an array. The save methods pass null
     * and turn that null into the text "null".
     */
    public static JsonArray getJsonArray(JsonObject jsonObject, String key, JsonArray def) {
        if (App.isInitialized) ToolboxLog.info(TAG, "getJsonStr " + key + ", " + def);
        try {
            // getAsJsonArray throws for a value that is not an array, and the method then falls
            // back to def.
            def = jsonObject.get(key).getAsJsonArray();
        } catch (Throwable err) {
            if (App.isInitialized) ToolboxLog.info(TAG, "getJsonStr " + key + " = " + err);
        }
        if (App.isInitialized) ToolboxLog.info(TAG, "getJsonStr " + key + " = " + def);
        return def;
    }

    /**
     * Returns the element's text. A missing key, or a JsonNull value, makes the Gson call throw
     * and returns def.
     */
    public static String getJsonString(JsonObject jsonObject, String key, String def) {
        if (App.isInitialized) ToolboxLog.info(TAG, "getJsonStr " + key + ", " + def);
        try {
            // A numeric or boolean primitive is returned as its text form, for example 443 becomes
            // "443".
            def = jsonObject.get(key).getAsString();
        } catch (Throwable err) {
            if (App.isInitialized) ToolboxLog.info(TAG, "getJsonStr " + key + " = " + err);
        }
        if (App.isInitialized) ToolboxLog.info(TAG, "getJsonStr " + key + " = " + def);
        return def;
    }

    /**
     * Sends the start event to EventTracker and EventReporter, using the host with its scheme and
     * the country last written by the start methods. A failure in either is only printed.
     */
    public static void logVpnStart(Context context, Server server) {
        try {
            String serverUrl = server.getHostWithScheme();
            // The country is read from preferences, which both start methods write before they
            // call this method.
            String country = PreferenceStore.getInstance(context).readCountry();

            Bundle bundle = new Bundle();
            bundle.putString("url", serverUrl);
            bundle.putString("country", country);
            EventTracker.logEvent(context, "ConnectView_startVPNService", bundle);
            // EventReporter gets the same event name, host and country as EventTracker, but as
            // separate arguments instead of a Bundle.
            EventReporter.send(context, "ConnectView_startVPNService", server.getHostWithScheme(), country);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

}
