/*
 * Exercises how ServerHelper loads server lists, picks the best server automatically, finds a
 * chosen server by id and sends events, all against the local backend. The PreferenceStore is
 * shared state that selects the protocol and the last server id. setUp starts the backend and sets
 * the list update interval to zero, so every load with refresh true asks the backend. The tests
 * run loads in sequence because each refresh can replace the tables the following loads read.
 */
package com.vm.shadowsocks.db;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vm.shadowsocks.event.EventReporter;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.server.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import util.android.task.TaskCallback;

/** ServerHelper as the app drives it, against the backend stand-in: refresh, best and chosen server, events. */
@RunWith(RobolectricTestRunner.class)
public class ServerHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The protocol, the last server id and the last country, host and port are written through
     * this store before the calls that depend on them.
     */
    private final PreferenceStore store = PreferenceStore.getInstance(context);

    @Before
    public void setUp() throws Exception {
        startBackend();
        // the list interval the backend's /upgrade sets; 0 = refresh on every load
        store.putLong("server_list_api_update_interval_millis", 0L);
    }

    /** The hosts of a loaded list after its AUTO entry (id -1). */
    private static String hosts(List<Server> servers) {
        // Fails unless the first entry is the AUTO entry with id -1; only the entries after it are
        // listed.
        assertEquals(-1, servers.get(0).getId());
        List<String> hosts = new ArrayList<>();
        for (Server server : servers.subList(1, servers.size())) {
            hosts.add(server.getHost());
        }
        return hosts.toString();
    }

    private String configVersion() {
        return ServerListDbHelper.getInstance(context).getConfigVersion().get("config_ver_code");
    }

    private static JsonObject last(String path) {
        List<JsonObject> received = BackendServer.received(path);
        // get(-1) throws if the path was never requested, which fails the test.
        return received.get(received.size() - 1);
    }

    @Test
    public void refreshReplacesTheTablesAndAFailedReplyKeepsThem() {
        // Without a refresh the app's built-in list is returned, and it includes this
        // documentation-range address.
        assertTrue(hosts(ServerHelper.loadServers(context, 0, false)).contains("203.0.113.1")); // App's seed
        String three = "[127.0.0.1, 127.0.0.2, 127.0.0.3]";
        // With refresh and an interval of 0, the backend's three hosts replace the built-in list.
        assertEquals(three, hosts(ServerHelper.loadServers(context, 0, true)));
        assertEquals("20190710", last("/servers/check").get("config_ver_code").getAsString());
        assertEquals(BackendServer.getVersionCode(), configVersion());
        // refresh is false here, so the OpenVPN table must have been filled by the same reply, and
        // its entries are OpenVpnServerConfig objects.
        List<Server> ov = ServerHelper.loadServers(context, 1, false);
        assertTrue(ov.get(0) instanceof OpenVpnServerConfig);
        assertEquals(three, hosts(ov));

        // a new version whose reply lacks the lists: the old tables and version stay
        String version = configVersion();
        // Status 200 with update true but no lists must leave both the tables and the stored
        // version untouched.
        BackendServer.failNext("/servers/check", 200,
                "{\"update\":true,\"version_code\":\"20990101\",\"version_name\":\"broken\"}");
        assertEquals(three, hosts(ServerHelper.loadServers(context, 0, true)));
        assertEquals(version, configVersion());

        // the next good reply replaces both tables
        JsonArray ss = new JsonArray();
        ss.add(BackendServer.ssServer(7, "127.0.0.7", 20007, "FR", false, true));
        JsonArray newOv = new JsonArray();
        newOv.add(BackendServer.ovServer(8, "127.0.0.8", 20008, "NL", false, true));
        BackendServer.setServerList("20990102", ss, newOv);
        assertEquals("[127.0.0.7]", hosts(ServerHelper.loadServers(context, 0, true)));
        // This protocol 1 load does not refresh, yet it sees the new entry, so the single reply
        // filled both tables.
        assertEquals("[127.0.0.8]", hosts(ServerHelper.loadServers(context, 1, false)));
        assertEquals("20990102", configVersion());
    }

    @Test
    public void bestServerIsTheReachableOneOfTheList() throws Exception {
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.2"))) {
            JsonArray ss = new JsonArray();
            ss.add(BackendServer.ssServer(1, "127.0.0.1", closedPort(), "US", false, true));
            ss.add(BackendServer.ssServer(2, "127.0.0.2", open.getLocalPort(), "DE", false, true));
            BackendServer.setServerList("20990201", ss, new JsonArray());
            // the closed one has the better signal (less usage), so it is ranked first
            BackendServer.setUsage("127.0.0.1", 5);
            BackendServer.setUsage("127.0.0.2", 60);
            store.setVpnProtocol(0);
            // A last server id of -1 means best-server mode, which the next line confirms.
            store.writeLastServerId(-1);
            assertTrue(ServerHelper.isBestServerMode(context));

            List<Object> steps = new ArrayList<>();
            // The step markers arrive through onCall, and returning add's boolean satisfies the
            // Object return type.
            Server best = ServerHelper.loadAutoServer(context, true, new TaskCallback() {
                @Override
                public Object onCall(Object... params) {
                    return steps.add(params[0]);
                }
            });
            assertEquals("127.0.0.2:" + open.getLocalPort(), best.getHost() + ":" + best.getPort());
            assertEquals(40, best.getSignal());
            // Progress is reported as a number followed by a step name, in three pairs in this
            // order.
            assertEquals("[1, loadFreeServers, 2, loadUsages, 3, loadReachable]", steps.toString());
            // The balance request still listed the closed host, so it was dropped only at the
            // reachability step.
            assertTrue(last("/balance").get("hosts").toString().contains("127.0.0.1"));
            // without the reachability check the best-ranked one comes back
            assertEquals("127.0.0.1", ServerHelper.loadServerAuto(context, false).getHost());
        }
    }

    @Test
    public void chosenServerComesBackById() {
        ServerHelper.loadServers(context, 0, true);
        store.setVpnProtocol(0);
        // Id 102 is the second Shadowsocks entry of the backend's default list, whose host is
        // 127.0.0.2.
        store.writeLastServerId(102);
        assertFalse(ServerHelper.isBestServerMode(context));
        Server current = ServerHelper.loadServer(context);
        assertEquals(102, current.getId());
        assertEquals("127.0.0.2", current.getHost());

        // OpenVPN: the chosen server, whose config names its own host and port
        store.setVpnProtocol(1);
        store.writeLastServerId(202);
        current = ServerHelper.loadServer(context);
        assertEquals(202, current.getId());
        assertTrue(current.toProxyUrl().contains("remote 127.0.0.2 11194"));

        // an id no longer in the list: back to best-server mode, where OpenVPN shows the AUTO entry
        store.writeLastServerId(999);
        // The return value is ignored. What matters is that an unknown id switches the store back
        // to best-server mode.
        ServerHelper.loadServer(context);
        assertTrue(ServerHelper.isBestServerMode(context));
        assertEquals("AUTO", ServerHelper.loadCurrentServer(context, false).getCountryCode());
    }

    /** Waits for the backend to receive the named event (an earlier test's late events may come first). */
    private static JsonObject event(String name) {
        // A one-element array lets the lambda store its result. The loop keeps the last match, so
        // a later event of the same name wins.
        JsonObject[] found = new JsonObject[1];
        waitFor(name, () -> {
            for (JsonObject event : BackendServer.received("/analytics/send_event")) {
                if (name.equals(event.get("event_name").getAsString())) {
                    found[0] = event;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void eventsAndLinkLogReachTheBackend() {
        ServerHelper.loadServers(context, 0, true);
        store.setVpnProtocol(0);
        store.writeLastServerId(101);
        Server server = ServerHelper.loadServer(context);
        store.writeCountry(server.getCountryCode());
        store.writeHost(server.getHost());
        store.writePort(server.getPort());

        ServerHelper.logVpnStart(context, server); // the event startVpnService sends
        JsonObject params = event("ConnectView_startVPNService").getAsJsonArray("parameters").get(0).getAsJsonObject();
        // The server text combines the protocol with entry 101's host and port, and the country
        // comes from the same entry.
        assertEquals("ss:@127.0.0.1:18388", params.get("server").getAsString());
        assertEquals("US", params.get("country").getAsString());
        EventReporter.send(context, "V1_home_connect"); // with the last host
        // Only the arrival of this event is checked.
        event("V1_home_connect");

        ServerHelper.postLinkLog(context); // the link log App sends when Shadowsocks connects
        JsonObject linkLog = last("/servers/linklog");
        assertEquals("127.0.0.1", linkLog.get("host").getAsString());
        assertEquals(18388, linkLog.get("port").getAsInt());
        // auto is false because the server was chosen by id rather than in best-server mode.
        assertFalse(linkLog.get("auto").getAsBoolean());
    }
}
