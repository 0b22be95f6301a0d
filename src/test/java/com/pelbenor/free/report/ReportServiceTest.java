package com.pelbenor.free.report;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import backend.BackendServer;

/**
 * ReportService against the backend stand-in: its API host list is the stand-in (the setting BackendServer.start()
 * writes), its server hosts the stand-in's list (loopback addresses probed on port 80). It picks the reachable API
 * host, chooses the protocol for a user who never opened Settings and posts the ping report.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = PreferenceStore.getInstance(app);
    private final List<ServerSocket> sockets = new ArrayList<>();
    private String deadHost;

    @Before
    public void setUp() throws Exception {
        startBackend();
        JsonArray ss = new JsonArray();
        // Two Shadowsocks servers (.21, .22) and three OpenVPN servers (.31 to .33). None answers
        // on port 80 unless a test opens that port.
        ss.add(BackendServer.ssServer(40, "127.0.0.21", 18388, "US", false, true));
        ss.add(BackendServer.ssServer(41, "127.0.0.22", 18388, "US", false, true));
        JsonArray ov = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            ov.add(BackendServer.ovServer(50 + i, "127.0.0.3" + i, 11194, "DE", false, true));
        }
        BackendServer.setServerList("41001", ss, ov);
        // the app got its server list earlier (within the list interval: no refresh now), and now its API base
        // points at a host that does not answer
        ServerHelper.loadServers(app, 0, true);
        // Kept so a test can check the base URL stayed at this host.
        deadHost = "127.0.0.1:" + closedPort();
        ApiUrls.setHost(deadHost);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the sockets ends their accept threads and frees port 80 on those addresses for
        // the next test.
        for (ServerSocket socket : sockets) {
            socket.close();
        }
    }

    /** Starts the service as SplashActivity does, waits for its worker; returns the hosts' pings it reported. */
    private Map<String, Integer> runService() {
        // The worker is done once the service stops itself.
        ReportService service = Robolectric.buildService(ReportService.class).create().startCommand(0, 1).get();
        waitFor("the report", () -> shadowOf(service).isStoppedBySelf());
        // Sorted by host, so the toString comparisons below do not depend on report order.
        Map<String, Integer> pings = new TreeMap<>();
        for (JsonObject report : BackendServer.received("/server_report/v1/ping")) {
            for (JsonElement e : report.getAsJsonArray("server")) {
                pings.put(e.getAsJsonObject().get("host").getAsString(), e.getAsJsonObject().get("ping").getAsInt());
            }
        }
        return pings;
    }

    @Test
    public void picksTheReachableApiHostAndPostsThePingReport() {
        // Starts at 1, so the switch to 0 shows the service made the choice.
        store.setVpnProtocol(1);
        Map<String, Integer> pings = runService();
        assertEquals("http://" + BackendServer.hostPort(), ApiUrls.getBaseUrl());
        JsonObject report = BackendServer.received("/server_report/v1/ping").get(0);
        for (String field : new String[]{"aid", "ver_name", "ver_code", "is_wifi", "operators"}) {
            assertTrue(field + " in " + report, report.has(field));
        }
        // The API host appears in the report with ping 1 and is removed. In what remains, -1 marks
        // a host that did not answer.
        assertEquals(Integer.valueOf(1), pings.remove(BackendServer.hostPort()));
        assertEquals("{127.0.0.21=-1, 127.0.0.22=-1, 127.0.0.31=-1, 127.0.0.32=-1, 127.0.0.33=-1}", pings.toString());
        // no server answers on port 80: as many Shadowsocks as OpenVPN hosts (0), so Shadowsocks
        assertEquals(0, store.getVpnProtocol());
    }

    @Test
    public void moreReachableOpenVpnHostsChooseOpenVpn() throws Exception {
        for (String host : new String[]{"127.0.0.31", "127.0.0.32", "127.0.0.21"}) {
            // Opens two OpenVPN hosts and one Shadowsocks host: 2 against 1, so OpenVPN (1) is
            // expected.
            ServerSocket socket = new ServerSocket(80, 50, InetAddress.getByName(host)); // port 80: root, as on CI
            sockets.add(socket);
            // Accepts and drops each probe. Once close() is called, accept throws and the loop
            // ends.
            new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        socket.accept().close();
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
        // Starts at 0, so the switch to 1 is visible.
        store.setVpnProtocol(0);
        Map<String, Integer> pings = runService();
        pings.remove(BackendServer.hostPort());
        assertEquals("{127.0.0.21=1, 127.0.0.22=-1, 127.0.0.31=1, 127.0.0.32=1, 127.0.0.33=-1}", pings.toString());
        assertEquals(1, store.getVpnProtocol());
    }

    @Test
    public void aUserWhoOpenedSettingsKeepsTheProtocol() {
        // The report is still posted once, but the protocol set here must survive.
        store.putBoolean("PreferenceActivity_Opened", true);
        store.setVpnProtocol(1);
        runService();
        assertEquals(1, BackendServer.received("/server_report/v1/ping").size());
        assertEquals(1, store.getVpnProtocol());
    }

    @Test
    public void noReachableApiHostKeepsTheBaseUrl() {
        // Every host in the list is a closed port, so none is reachable. No report goes out, and
        // the base URL keeps deadHost.
        System.setProperty(ApiUrls.BACKEND_PROPERTY, "127.0.0.1:" + closedPort()); // the API host list
        runService();
        assertEquals("http://" + deadHost, ApiUrls.getBaseUrl());
        assertTrue(BackendServer.received("/server_report/v1/ping").isEmpty());
    }
}
