package com.vm.shadowsocks.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vm.shadowsocks.event.EventReporter;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import util.android.task.TaskCallback;

/**
 * The data layer as the app drives it (ServerHelper, its tables and preferences) against the backend stand-in
 * (stubs/java/backend/BackendServer) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerHelperTest {

    private static final String INTERVAL_KEY = "server_list_api_update_interval_millis";

    private Context context;
    private final List<ServerSocket> sockets = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // singletons that outlive one Robolectric test hold the earlier test's context
        clearStatic(ServerListDbHelper.class, "instance");
        clearStatic(PreferenceStore.class, "instance");
        context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("server_list.db");

        int port = BackendServer.start();
        ApiUrls.setHost("127.0.0.1:" + port);
        // as App.onCreate does: the built-in list, version 20190710
        ServerListDbHelper.getInstance(context).initDatabase();
        // the list interval the backend's /upgrade sets; 0 = refresh on every load
        PreferenceStore.getInstance(context).putLong(INTERVAL_KEY, 0L);
    }

    @After
    public void tearDown() throws IOException {
        BackendServer.stop();
        for (ServerSocket socket : sockets) {
            socket.close();
        }
    }

    @Test
    public void refreshReplacesTheTablesAndAFailedReplyKeepsThem() {
        assertEquals("20190710", ServerListDbHelper.getInstance(context).getConfigVersion().get("config_ver_code"));
        assertTrue(hosts(ServerHelper.loadServers(context, 0, false)).contains("203.0.113.1"));

        // Shadowsocks list: the AUTO entry, then the backend's servers (the refresh goes to /servers/check)
        List<Server> ss = ServerHelper.loadServers(context, 0, true);
        assertEquals("AUTO", ss.get(0).getCountryCode());
        assertEquals(-1, ss.get(0).getId());
        assertEquals(list("127.0.0.1", "127.0.0.2", "127.0.0.3"), hosts(ss.subList(1, ss.size())));
        assertEquals(BackendServer.getVersionCode(),
                ServerListDbHelper.getInstance(context).getConfigVersion().get("config_ver_code"));
        JsonObject check = last("/servers/check");
        assertEquals("20190710", check.get("config_ver_code").getAsString());

        // OpenVPN list from the same reply: AUTO (id -1) first, then the backend's servers
        List<Server> ov = ServerHelper.loadServers(context, 1, false);
        assertTrue(ov.get(0) instanceof OpenVpnServerConfig);
        assertEquals("AUTO", ov.get(0).getCountryCode());
        assertEquals(-1, ov.get(0).getId());
        assertEquals(list("127.0.0.1", "127.0.0.2", "127.0.0.3"), hosts(ov.subList(1, ov.size())));

        // a new version whose reply lacks the lists: the old tables and version stay
        String oldVersion = BackendServer.getVersionCode();
        BackendServer.failNext("/servers/check", 200,
                "{\"update\":true,\"version_code\":\"20990101\",\"version_name\":\"broken\"}");
        ss = ServerHelper.loadServers(context, 0, true);
        assertEquals(list("127.0.0.1", "127.0.0.2", "127.0.0.3"), hosts(ss.subList(1, ss.size())));
        assertEquals(oldVersion, ServerListDbHelper.getInstance(context).getConfigVersion().get("config_ver_code"));

        // a server error: the same
        BackendServer.failNext("/servers/check", 500, "{}");
        ss = ServerHelper.loadServers(context, 0, true);
        assertEquals(4, ss.size());
        assertEquals(oldVersion, ServerListDbHelper.getInstance(context).getConfigVersion().get("config_ver_code"));

        // the next good reply replaces both tables
        JsonArray newSs = new JsonArray();
        newSs.add(BackendServer.ssServer(7, "127.0.0.7", 20007, "FR", false, true));
        JsonArray newOv = new JsonArray();
        newOv.add(BackendServer.ovServer(8, "127.0.0.8", 20008, "NL", false, true));
        BackendServer.setServerList("20990102", newSs, newOv);
        ss = ServerHelper.loadServers(context, 0, true);
        assertEquals(list("127.0.0.7"), hosts(ss.subList(1, ss.size())));
        ov = ServerHelper.loadServers(context, 1, false);
        assertEquals(list("127.0.0.8"), hosts(ov.subList(1, ov.size())));
        assertEquals("20990102", ServerListDbHelper.getInstance(context).getConfigVersion().get("config_ver_code"));
    }

    @Test
    public void bestServerIsTheReachableOneOfTheList() throws IOException {
        int closedPort = closedPort();
        ServerSocket open = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"));
        sockets.add(open);
        JsonArray ss = new JsonArray();
        ss.add(BackendServer.ssServer(1, "127.0.0.1", closedPort, "US", false, true));
        ss.add(BackendServer.ssServer(2, "127.0.0.2", open.getLocalPort(), "DE", false, true));
        BackendServer.setServerList("20990201", ss, new JsonArray());
        // the closed one has the better signal (less usage), so it is ranked first
        BackendServer.setUsage("127.0.0.1", 5);
        BackendServer.setUsage("127.0.0.2", 60);
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        PreferenceStore.getInstance(context).writeLastServerId(-1);
        assertTrue(ServerHelper.isBestServerMode(context));

        final List<Object> steps = new ArrayList<>();
        TaskCallback progress = new TaskCallback() {
            @Override
            public Object onCall(Object... params) {
                steps.add(params[0]);
                return null;
            }
        };
        Server best = ServerHelper.loadAutoServer(context, true, progress);

        assertTrue(best instanceof ServerInfo);
        assertEquals("127.0.0.2", best.getHost());
        assertEquals(String.valueOf(open.getLocalPort()), best.getPort());
        assertEquals(40, best.getSignal());
        assertEquals(list("1, loadFreeServers", "2, loadUsages", "3, loadReachable"), steps);
        JsonObject balance = last("/balance");
        assertTrue(balance.get("hosts").toString().contains("127.0.0.1"));

        // without the reachability check the best-ranked one comes back
        Server first = ServerHelper.loadServerAuto(context, false);
        assertEquals("127.0.0.1", first.getHost());
    }

    @Test
    public void chosenServerComesBackById() {
        ServerHelper.loadServers(context, 0, true);
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        PreferenceStore.getInstance(context).writeLastServerId(102);
        assertFalse(ServerHelper.isBestServerMode(context));

        Server current = ServerHelper.loadServer(context);
        assertEquals(102, current.getId());
        assertEquals("127.0.0.2", current.getHost());
        assertEquals("DE", current.getCountryCode());
        for (Server server : ServerHelper.loadServers(context, 0, false)) {
            assertEquals(server.getId() == 102, server.isSelected());
        }

        // OpenVPN: the chosen server, whose config names its own host and port
        PreferenceStore.getInstance(context).setVpnProtocol(1);
        PreferenceStore.getInstance(context).writeLastServerId(202);
        current = ServerHelper.loadServer(context);
        assertTrue(current instanceof OpenVpnServerConfig);
        assertEquals(202, current.getId());
        assertTrue(current.toProxyUrl().contains("remote 127.0.0.2 11194"));

        // an id no longer in the list: back to best-server mode
        PreferenceStore.getInstance(context).writeLastServerId(999);
        ServerHelper.loadServer(context);
        assertTrue(ServerHelper.isBestServerMode(context));
        // OpenVPN's best-server mode shows the AUTO entry as the current server
        assertEquals("AUTO", ServerHelper.loadCurrentServer(context, false).getCountryCode());
    }

    @Test
    public void eventsAndLinkLogReachTheBackend() throws InterruptedException {
        ServerHelper.loadServers(context, 0, true);
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        PreferenceStore.getInstance(context).writeLastServerId(101);
        Server server = ServerHelper.loadServer(context);
        PreferenceStore.getInstance(context).writeCountry(server.getCountryCode());
        PreferenceStore.getInstance(context).writeHost(server.getHost());
        PreferenceStore.getInstance(context).writePort(server.getPort());

        // the event startVpnService sends (through EventReporter's background pool)
        ServerHelper.logVpnStart(context, server);
        JsonObject event = waitFor("/analytics/send_event");
        assertNotNull(event);
        assertEquals("ConnectView_startVPNService", event.get("event_name").getAsString());
        JsonObject params = event.getAsJsonArray("parameters").get(0).getAsJsonObject();
        assertEquals("ss:@127.0.0.1:18388", params.get("server").getAsString());
        assertEquals("US", params.get("country").getAsString());

        // the event sent with the last host
        EventReporter.send(context, "V1_home_connect");
        for (int i = 0; i < 100 && !BackendServer.eventNames().contains("V1_home_connect"); i++) {
            Thread.sleep(50);
        }
        assertTrue(BackendServer.eventNames().contains("V1_home_connect"));

        // the link log App sends when Shadowsocks connects
        ServerHelper.checkServers(context);
        JsonObject linkLog = last("/servers/linklog");
        assertEquals("127.0.0.1", linkLog.get("host").getAsString());
        assertEquals(18388, linkLog.get("port").getAsInt());
        assertFalse(linkLog.get("auto").getAsBoolean());
    }

    // ---------------------------------------------------------------- helpers

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static List<String> hosts(List<Server> servers) {
        List<String> hosts = new ArrayList<>();
        for (Server server : servers) {
            hosts.add(server.getHost());
        }
        return hosts;
    }

    private static List<Object> list(Object... items) {
        List<Object> list = new ArrayList<>();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }

    private static JsonObject last(String path) {
        List<JsonObject> received = BackendServer.received(path);
        assertFalse("nothing received on " + path, received.isEmpty());
        return received.get(received.size() - 1);
    }

    private static JsonObject waitFor(String path) throws InterruptedException {
        for (int i = 0; i < 100 && BackendServer.received(path).isEmpty(); i++) {
            Thread.sleep(50);
        }
        List<JsonObject> received = BackendServer.received(path);
        return received.isEmpty() ? null : received.get(0);
    }
}
