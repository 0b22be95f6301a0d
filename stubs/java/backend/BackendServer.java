/*
 * Stand-in for the app's backend (the ApiUrls endpoints and the balance URL), which is not reachable and not rebuilt
 * as a service: a small plain-JDK HTTP server (com.sun.net.httpserver, JSON through gson) on 127.0.0.1 that does the
 * endpoints' work from its own state (maps, per device by "aid") and a data file with the server list.
 *
 * Start/stop (tests and the start command):
 *     int port = backend.BackendServer.start();   // 127.0.0.1, a free port; also sets the setting below
 *     com.vm.shadowsocks.db.ApiUrls.setHost("127.0.0.1:" + port);   // points every ApiUrls endpoint here
 *     ...
 *     backend.BackendServer.stop();               // clears the setting
 * The setting: the system property "topvpn.backend" (ApiUrls.BACKEND_PROPERTY) = "127.0.0.1:PORT". ApiUrls.getBalanceUrl()
 * and ReportService's API host list read it; unset, the code's own hosts stand.
 * Data file: the system property "topvpn.backend.data", else stubs/backend/servers.json (relative to the working
 * directory, the project root under Maven). Its server hosts are loopback addresses (127.0.0.x).
 *
 * Endpoints (all POST with a JSON body; request and reply fields are those the app's code sends and reads):
 *   /servers/check          {aid, gaid, app_ver_name, app_ver_code, config_ver_name, config_ver_code}
 *                           -> {update, version_code, version_name[, server_list, v_server_list]} (update = the
 *                           client's config_ver_code differs from the list's version)            (db/ServerHelper)
 *   /balance                {hosts: [host...], country} -> {server_usage: [{host, usage}]} for the known hosts
 *                                                                                                  (db/ServerHelper)
 *   /servers/linklog        {aid, gaid, auto, host, port, pro, token, app_ver_name, app_ver_code} -> {code: 200},
 *                           recorded                                                              (db/ServerHelper)
 *   /analytics/send_event   {event_name, parameters: [{server, country}], aid, gaid, ver_name, ver_code} -> {code: 200},
 *                           recorded                                                           (event/EventReporter)
 *   /server_report/v1/ping  {aid, ver_name, ver_code, is_wifi, operators, country, server: [{host, ping}]}
 *                           -> {code: 200}, recorded                                         (report/ReportService)
 *   /servers/traffic        {aid, gaid, pro, type: "c", count, reset}: fetch; the clicks the client used since its
 *                           last sync of the same reset day add reward_kb each. {aid, gaid, pro, type: "s", traffic}:
 *                           spend (KB). Both -> {code: 200, traffic (KB), click, reset}; clicks reset daily
 *                                                                                        (traffic/TrafficHelper)
 *   /clients/checkin        {aid, gaid, ver_name, ver_code, pro} -> first time a day {code: "200", traffic (KB, with
 *                           the day's bonus: checkin_bonus_kb on days 5 and 6, else checkin_kb), checkin_nums
 *                           (consecutive days, 1..7)}, after {code: "400", checkin_nums}
 *                                                                                          (checkin/CheckinUtil)
 *   /servers/ipinfo         {aid} -> {country, ip}: the caller's address and its country (ip_countries, else
 *                           default_country)                                                   (ui/ForbiddenUtil)
 *   /upgrade                {aid, gaid, ver_name, ver_code, pro} -> {to_version, from_version, apk_url, dialog_title,
 *                           dialog_body, server_list_api_update_interval_millis}             (ui/upgrade/UpgradeHelper)
 *   /trade/verify           {gaid, package, purchases: [{sku, token, type}], restore} -> {valid}: true when a
 *                           purchase token is a known one (valid_tokens, addValidToken)   (vip/AdvertisingIdProvider)
 * Anything else: 404.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    /** Same name as com.vm.shadowsocks.db.ApiUrls.BACKEND_PROPERTY. */
    public static final String PROPERTY = "topvpn.backend";
    public static final String DATA_PROPERTY = "topvpn.backend.data";

    private static HttpServer server;
    private static ExecutorService executor;

    // state (guarded by the class lock)
    private static JsonObject data;
    private static String versionCode;
    private static String versionName;
    private static JsonArray ssServers;
    private static JsonArray ovServers;
    private static final Map<String, Integer> usages = new HashMap<>();
    private static final Map<String, String> ipCountries = new HashMap<>();
    private static final Set<String> validTokens = new HashSet<>();
    private static final Map<String, Device> devices = new HashMap<>();
    private static final Map<String, List<JsonObject>> received = new HashMap<>();
    private static final Map<String, Object[]> nextReplies = new HashMap<>();
    private static JsonObject upgrade;
    private static LocalDate today;

    private static final class Device {
        long trafficKb;
        int click;
        String reset = "";
        String lastCheckin = "";
        int checkinNums;
    }

    private BackendServer() {
    }

    /** Starts the server on 127.0.0.1 (a free port) with the data file's state, sets the setting; returns the port. */
    public static synchronized int start() throws IOException {
        if (server != null) {
            return port();
        }
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", BackendServer::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BackendServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        System.setProperty(PROPERTY, hostPort());
        return port();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
        System.clearProperty(PROPERTY);
    }

    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** "127.0.0.1:PORT", what ApiUrls.setHost takes. */
    public static synchronized String hostPort() {
        return "127.0.0.1:" + port();
    }

    // ---------------------------------------------------------------- state that tests read and set

    /** The JSON bodies received on a path (e.g. "/analytics/send_event", "/servers/linklog"), oldest first. */
    public static synchronized List<JsonObject> received(String path) {
        List<JsonObject> list = received.get(path);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    /** The event names received on /analytics/send_event, oldest first. */
    public static synchronized List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JsonObject event : received("/analytics/send_event")) {
            names.add(event.has("event_name") ? event.get("event_name").getAsString() : null);
        }
        return names;
    }

    /** Replaces the server lists (elements as in the data file) under a new version. */
    public static synchronized void setServerList(String newVersionCode, JsonArray ss, JsonArray ov) {
        versionCode = newVersionCode;
        versionName = "v" + newVersionCode;
        ssServers = ss;
        ovServers = ov;
    }

    public static synchronized String getVersionCode() {
        return versionCode;
    }

    /** One Shadowsocks server entry as /servers/check gives it. */
    public static JsonObject ssServer(int id, String host, int port, String country, boolean vip, boolean share) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("protocol", "ss");
        o.addProperty("method", "aes-256-cfb");
        o.addProperty("host", host);
        o.addProperty("port", String.valueOf(port));
        o.addProperty("encode", "gbk");
        o.addProperty("country", country);
        o.addProperty("district", country + "-" + id);
        o.addProperty("state", "enabled");
        o.addProperty("vip", vip);
        o.addProperty("share", share);
        JsonArray ports = new JsonArray();
        ports.add(String.valueOf(port));
        o.add("tcp_port", ports);
        return o;
    }

    /** One OpenVPN server entry as /servers/check gives it. */
    public static JsonObject ovServer(int id, String host, int port, String country, boolean vip, boolean share) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("host", host);
        o.addProperty("port", String.valueOf(port));
        o.addProperty("country", country);
        o.addProperty("district", country + "-" + id);
        o.addProperty("state", "enabled");
        o.addProperty("vip", vip);
        o.addProperty("share", share);
        o.addProperty("auth", "SHA512");
        o.addProperty("cipher", "AES-256-CBC");
        o.addProperty("protocol", "tcp");
        JsonArray ports = new JsonArray();
        ports.add(String.valueOf(port));
        o.add("tcp_port", ports);
        return o;
    }

    /** The usage percentage /balance gives for a host. */
    public static synchronized void setUsage(String host, int usage) {
        usages.put(host, usage);
    }

    /** The country /servers/ipinfo gives for a caller address (e.g. "127.0.0.1"). */
    public static synchronized void setIpCountry(String ip, String country) {
        ipCountries.put(ip, country);
    }

    /** A purchase token /trade/verify accepts. */
    public static synchronized void addValidToken(String token) {
        validTokens.add(token);
    }

    /** A device's traffic (KB) as the backend holds it; -1 for a device it has not seen. */
    public static synchronized long getTraffic(String aid) {
        Device d = devices.get(String.valueOf(aid));
        return d == null ? -1 : d.trafficKb;
    }

    public static synchronized void setTraffic(String aid, long trafficKb) {
        device(aid).trafficKb = trafficKb;
    }

    /** The /upgrade reply fields (to_version, from_version, apk_url, dialog_title, dialog_body, ...). */
    public static synchronized void setUpgrade(JsonObject reply) {
        upgrade = reply;
    }

    /** The day the backend counts check-ins and click resets by (null = the real date). */
    public static synchronized void setToday(LocalDate day) {
        today = day;
    }

    /** The next request on path gets this status and body instead of its reply (a failing backend). */
    public static synchronized void failNext(String path, int status, String body) {
        nextReplies.put(path, new Object[]{status, body});
    }

    // ---------------------------------------------------------------- data file

    private static void load() throws IOException {
        String name = System.getProperty(DATA_PROPERTY, "stubs/backend/servers.json");
        File file = new File(name);
        if (!file.isFile()) {
            throw new IOException("backend data file not found: " + file.getAbsolutePath()
                    + " (set -D" + DATA_PROPERTY + "=PATH)");
        }
        data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        versionCode = data.get("version_code").getAsString();
        versionName = data.get("version_name").getAsString();
        ssServers = data.getAsJsonArray("server_list");
        ovServers = data.getAsJsonArray("v_server_list");
        usages.clear();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("usage").entrySet()) {
            usages.put(e.getKey(), e.getValue().getAsInt());
        }
        ipCountries.clear();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("ip_countries").entrySet()) {
            ipCountries.put(e.getKey(), e.getValue().getAsString());
        }
        validTokens.clear();
        for (JsonElement token : data.getAsJsonArray("valid_tokens")) {
            validTokens.add(token.getAsString());
        }
        upgrade = data.getAsJsonObject("upgrade");
        devices.clear();
        received.clear();
        nextReplies.clear();
        today = null;
    }

    private static long trafficSetting(String key) {
        return data.getAsJsonObject("traffic").get(key).getAsLong();
    }

    private static LocalDate day() {
        return today != null ? today : LocalDate.now();
    }

    private static Device device(String aid) {
        String key = String.valueOf(aid);
        Device d = devices.get(key);
        if (d == null) {
            d = new Device();
            d.trafficKb = trafficSetting("initial_kb");
            d.click = (int) trafficSetting("daily_clicks");
            d.reset = day().toString();
            devices.put(key, d);
        }
        if (!day().toString().equals(d.reset)) {
            d.click = (int) trafficSetting("daily_clicks");
            d.reset = day().toString();
        }
        return d;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject body = readBody(exchange.getRequestBody());
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (BackendServer.class) {
                List<JsonObject> list = received.get(path);
                if (list == null) {
                    list = new ArrayList<>();
                    received.put(path, list);
                }
                list.add(body);
                Object[] next = nextReplies.remove(path);
                if (next != null) {
                    status = (Integer) next[0];
                    reply = (String) next[1];
                } else {
                    JsonObject answer = answer(path, body, caller);
                    if (answer == null) {
                        status = 404;
                        reply = "{\"error\":\"not found\"}";
                    } else {
                        reply = answer.toString();
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject answer(String path, JsonObject body, String caller) {
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/servers/check": {
                boolean update = !versionCode.equals(str(body, "config_ver_code"));
                reply.addProperty("update", update);
                reply.addProperty("version_code", versionCode);
                reply.addProperty("version_name", versionName);
                if (update) {
                    reply.add("server_list", ssServers.deepCopy());
                    reply.add("v_server_list", ovServers.deepCopy());
                }
                return reply;
            }
            case "/balance": {
                JsonArray serverUsage = new JsonArray();
                if (body.has("hosts")) {
                    for (JsonElement host : body.getAsJsonArray("hosts")) {
                        Integer usage = usages.get(host.getAsString());
                        if (usage != null) {
                            JsonObject item = new JsonObject();
                            item.addProperty("host", host.getAsString());
                            item.addProperty("usage", usage);
                            serverUsage.add(item);
                        }
                    }
                }
                reply.add("server_usage", serverUsage);
                return reply;
            }
            case "/servers/linklog":
            case "/analytics/send_event":
            case "/server_report/v1/ping":
                reply.addProperty("code", 200);
                return reply;
            case "/servers/traffic": {
                Device d = device(str(body, "aid"));
                if ("s".equals(str(body, "type"))) {
                    long spent = body.has("traffic") ? body.get("traffic").getAsLong() : 0;
                    d.trafficKb = Math.max(0, d.trafficKb - Math.max(0, spent));
                } else {
                    // the clicks (rewarded ads) the client used since it last synced this reset day
                    int count = body.has("count") ? body.get("count").getAsInt() : d.click;
                    if (d.reset.equals(str(body, "reset")) && count >= 0 && count < d.click) {
                        d.trafficKb += (d.click - count) * trafficSetting("reward_kb");
                        d.click = count;
                    }
                }
                reply.addProperty("code", 200);
                reply.addProperty("traffic", d.trafficKb);
                reply.addProperty("click", d.click);
                reply.addProperty("reset", d.reset);
                return reply;
            }
            case "/clients/checkin": {
                Device d = device(str(body, "aid"));
                String day = day().toString();
                if (day.equals(d.lastCheckin)) {
                    reply.addProperty("code", "400");
                } else {
                    d.checkinNums = day().minusDays(1).toString().equals(d.lastCheckin) ? d.checkinNums % 7 + 1 : 1;
                    d.lastCheckin = day;
                    // what CheckinDialog shows: 80 MB on days 5 and 6 of the run, 50 MB on the others
                    d.trafficKb += trafficSetting(d.checkinNums == 5 || d.checkinNums == 6 ? "checkin_bonus_kb" : "checkin_kb");
                    reply.addProperty("code", "200");
                    reply.addProperty("traffic", String.valueOf(d.trafficKb));
                }
                reply.addProperty("checkin_nums", String.valueOf(d.checkinNums));
                return reply;
            }
            case "/servers/ipinfo": {
                String country = ipCountries.get(caller);
                reply.addProperty("country", country != null ? country : data.get("default_country").getAsString());
                reply.addProperty("ip", caller);
                return reply;
            }
            case "/upgrade":
                return upgrade.deepCopy();
            case "/trade/verify": {
                boolean valid = false;
                if (body.has("purchases")) {
                    for (JsonElement p : body.getAsJsonArray("purchases")) {
                        String token = str(p.getAsJsonObject(), "token");
                        valid |= token != null && validTokens.contains(token);
                    }
                }
                reply.addProperty("valid", valid);
                return reply;
            }
            default:
                return null;
        }
    }
}
