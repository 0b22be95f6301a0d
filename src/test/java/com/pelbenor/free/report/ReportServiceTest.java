package com.pelbenor.free.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.db.ServerListDbHelper;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * ReportService against the backend stand-in: its API host list is the stand-in (the ApiUrls.BACKEND_PROPERTY
 * setting BackendServer.start() writes), its server hosts are the stand-in's list (loopback addresses, probed on
 * port 80 as the code does). It picks the reachable API host, chooses the protocol for a user who never opened
 * Settings and posts the ping report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportServiceTest {

    private static final String[] SS_HOSTS = {"127.0.0.21", "127.0.0.22"};
    private static final String[] OV_HOSTS = {"127.0.0.31", "127.0.0.32", "127.0.0.33"};

    private Application app;
    private String deadHost;
    private final List<ServerSocket> sockets = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // singletons that outlive one Robolectric test hold the earlier test's context
        clearStatic(ServerListDbHelper.class, "instance");
        clearStatic(PreferenceStore.class, "instance");
        app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("server_list.db");

        BackendServer.start();
        JsonArray ss = new JsonArray();
        for (int i = 0; i < SS_HOSTS.length; i++) {
            ss.add(BackendServer.ssServer(40 + i, SS_HOSTS[i], 18388, "US", false, true));
        }
        JsonArray ov = new JsonArray();
        for (int i = 0; i < OV_HOSTS.length; i++) {
            ov.add(BackendServer.ovServer(50 + i, OV_HOSTS[i], 11194, "DE", false, true));
        }
        BackendServer.setServerList("41001", ss, ov);

        // the app got its server list from the stand-in earlier (within the list interval, so no refresh now) ...
        ApiUrls.setHost(BackendServer.hostPort());
        ServerHelper.loadServers(app, 0, true);
        assertEquals("41001", ServerListDbHelper.getInstance(app).getConfigVersion().get("config_ver_code"));
        // ... and now its API base points at a host that does not answer
        deadHost = "127.0.0.1:" + closedPort();
        ApiUrls.setHost(deadHost);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
        for (ServerSocket socket : sockets) {
            socket.close();
        }
    }

    @Test
    public void picksTheReachableApiHostAndPostsThePingReport() throws Exception {
        PreferenceStore.getInstance(app).setVpnProtocol(1);

        runService();

        assertEquals("http://" + BackendServer.hostPort(), ApiUrls.getBaseUrl());
        List<JsonObject> reports = BackendServer.received("/server_report/v1/ping");
        assertEquals(1, reports.size());
        JsonObject report = reports.get(0);
        for (String field : new String[]{"aid", "ver_name", "ver_code", "is_wifi", "operators", "server"}) {
            assertTrue(field + " in " + report, report.has(field));
        }
        Map<String, Integer> pings = pings(report);
        assertEquals(pings.toString(), Integer.valueOf(1), pings.get(BackendServer.hostPort()));
        for (String host : SS_HOSTS) {
            assertEquals(host, Integer.valueOf(-1), pings.get(host));
        }
        for (String host : OV_HOSTS) {
            assertEquals(host, Integer.valueOf(-1), pings.get(host));
        }
        // no server answers on port 80: as many Shadowsocks as OpenVPN hosts (0), so Shadowsocks
        assertEquals(0, PreferenceStore.getInstance(app).getVpnProtocol());
    }

    @Test
    public void moreReachableOpenVpnHostsChooseOpenVpn() throws Exception {
        listenOnPort80(OV_HOSTS[0]);
        listenOnPort80(OV_HOSTS[1]);
        listenOnPort80(SS_HOSTS[0]);
        PreferenceStore.getInstance(app).setVpnProtocol(0);

        runService();

        Map<String, Integer> pings = pings(BackendServer.received("/server_report/v1/ping").get(0));
        assertEquals(Integer.valueOf(1), pings.get(OV_HOSTS[0]));
        assertEquals(Integer.valueOf(1), pings.get(OV_HOSTS[1]));
        assertEquals(Integer.valueOf(-1), pings.get(OV_HOSTS[2]));
        assertEquals(Integer.valueOf(1), pings.get(SS_HOSTS[0]));
        assertEquals(Integer.valueOf(-1), pings.get(SS_HOSTS[1]));
        assertEquals(1, PreferenceStore.getInstance(app).getVpnProtocol());
    }

    @Test
    public void aUserWhoOpenedSettingsKeepsTheProtocol() throws Exception {
        PreferenceStore.getInstance(app).putBoolean2("PreferenceActivity_Opened", true);
        PreferenceStore.getInstance(app).setVpnProtocol(1);

        runService();

        assertEquals(1, BackendServer.received("/server_report/v1/ping").size());
        assertEquals(1, PreferenceStore.getInstance(app).getVpnProtocol());
    }

    @Test
    public void noReachableApiHostKeepsTheBaseUrl() throws Exception {
        // the API host list (the stand-in setting) names a port where nothing listens
        System.setProperty(ApiUrls.BACKEND_PROPERTY, "127.0.0.1:" + closedPort());

        runService();

        assertEquals("http://" + deadHost, ApiUrls.getBaseUrl());
        assertEquals(0, BackendServer.received("/server_report/v1/ping").size());
    }

    // ---- helpers

    /** Starts the service as SplashActivity does and waits until its worker has finished. */
    private void runService() throws InterruptedException {
        Intent intent = new Intent(app, ReportService.class);
        ReportService service = Robolectric.buildService(ReportService.class, intent).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(service).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("ReportService did not finish");
            }
            Thread.sleep(20);
        }
    }

    private static Map<String, Integer> pings(JsonObject report) {
        Map<String, Integer> pings = new HashMap<>();
        for (JsonElement e : report.getAsJsonArray("server")) {
            JsonObject server = e.getAsJsonObject();
            pings.put(server.get("host").getAsString(), server.get("ping").getAsInt());
        }
        return pings;
    }

    /** Listens on port 80 of a loopback address (needs root, as on the CI machine; skipped otherwise). */
    private void listenOnPort80(String host) {
        try {
            ServerSocket socket = new ServerSocket(80, 50, InetAddress.getByName(host));
            sockets.add(socket);
            Thread acceptor = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        socket.accept().close();
                    } catch (Exception ignored) {
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (Exception e) {
            Assume.assumeNoException("cannot listen on " + host + ":80", e);
        }
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
