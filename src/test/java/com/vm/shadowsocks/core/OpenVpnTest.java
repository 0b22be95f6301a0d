package com.vm.shadowsocks.core;

import static com.vm.shadowsocks.VpnTestSupport.closedPort;
import static com.vm.shadowsocks.VpnTestSupport.localServer;
import static com.vm.shadowsocks.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import com.vm.shadowsocks.App;
import com.google.gson.JsonObject;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.OpenVpnServerConfig;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import backend.BackendServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * OpenVPN connect/disconnect through the app's own classes and the engine stand-in: ServerHelper.startVpnService
 * with an OpenVpnServerConfig starts the engine with the config text; it reaches the config's remote (a local
 * TCP listener) and reports LEVEL_CONNECTED with the SUCCESS message; App then binds StatusService. Stopping
 * reports LEVEL_NOTCONNECTED "NOPROCESS" and App unbinds. A closed port gives LEVEL_NOTCONNECTED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class OpenVpnTest {

    private App app;
    private final List<String> states = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<ConnectionStatus> levels = new ArrayList<>();
    private final VpnStatus.StateListener listener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            states.add(state);
            messages.add(logmessage);
            levels.add(level);
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        BackendServer.start();
        ApiUrls.setHost(BackendServer.hostPort());
        PreferenceStore.getInstance(app).setVpnProtocol(1);
    }

    @After
    public void tearDown() {
        VpnStatus.removeStateListener(listener);
        de.blinkt.openvpn.a_2.b(app);
        waitFor(() -> !VpnStatus.isVPNActive(), 2000);
        app.onTerminate();
        BackendServer.stop();
    }

    private static OpenVpnServerConfig server(int port) {
        OpenVpnServerConfig config = OpenVpnServerConfig.createDefault();
        config.id = 9;
        config.host = "127.0.0.1";
        config.port = String.valueOf(port);
        config.tcpPorts = "['" + port + "']";
        config.country = "DE";
        return config;
    }

    /** The "V1_home_connected" event sent for the server on this port. */
    private static JsonObject connectedEvent(int port) {
        for (JsonObject event : BackendServer.received("/analytics/send_event")) {
            if ("V1_home_connected".equals(event.get("event_name").getAsString())
                    && ("ov:127.0.0.1:" + port).equals(event.getAsJsonArray("parameters").get(0)
                    .getAsJsonObject().get("server").getAsString())) {
                return event;
            }
        }
        return null;
    }

    private List<ServiceConnection> bound() {
        return shadowOf(app).getBoundServiceConnections();
    }

    @Test
    public void connectsToTheConfigsRemoteAndAppBindsStatusService() throws Exception {
        try (ServerSocket server = localServer()) {
            int port = server.getLocalPort();
            VpnStatus.addStateListener(listener);
            assertEquals("the last state is replayed", Arrays.asList(ConnectionStatus.LEVEL_NOTCONNECTED), levels);

            ServerHelper.startVpnService(app, server(port));
            assertTrue(waitFor(() -> levels.contains(ConnectionStatus.LEVEL_CONNECTED), 10000));
            assertTrue(VpnStatus.isVPNActive());
            assertTrue(ServerHelper.isAppConnected(app));
            String[] success = messages.get(levels.indexOf(ConnectionStatus.LEVEL_CONNECTED)).split(",");
            assertEquals(6, success.length);
            assertEquals("SUCCESS", success[0]);
            assertEquals("127.0.0.1", success[2]);
            assertEquals(String.valueOf(port), success[3]);
            assertEquals(VpnStatus.getLastConnectedVPNProfile(), success[5]);
            assertEquals("App binds StatusService on LEVEL_CONNECTED", 1, bound().size());
            // App sends "V1_home_connected" with the server it parses from the SUCCESS message
            assertTrue(waitFor(() -> connectedEvent(port) != null, 10000));

            // HomeActivity's disconnect: the manager instance
            de.blinkt.openvpn.a_2 manager = new de.blinkt.openvpn.a_2(app);
            manager.a();
            manager.a(app);
            assertTrue(waitFor(() -> states.contains("NOPROCESS") && levels.lastIndexOf(ConnectionStatus.LEVEL_NOTCONNECTED) > 0, 5000));
            assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, levels.get(levels.size() - 1));
            assertEquals("NOPROCESS", states.get(states.size() - 1));
            assertFalse(VpnStatus.isVPNActive());
            assertFalse(ServerHelper.isAppConnected(app));
            assertEquals("App unbinds on LEVEL_NOTCONNECTED", 1, shadowOf(app).getUnboundServiceConnections().size());
            manager.b();
        }
    }

    @Test
    public void aClosedPortReportsNotConnected() throws Exception {
        int port = closedPort();
        ServerHelper.startVpnService(app, server(port));
        VpnStatus.addStateListener(listener);

        assertTrue(waitFor(() -> levels.size() > 1 && levels.get(levels.size() - 1) == ConnectionStatus.LEVEL_NOTCONNECTED, 10000));
        assertFalse(levels.contains(ConnectionStatus.LEVEL_CONNECTED));
        assertFalse(VpnStatus.isVPNActive());
        assertTrue(bound().isEmpty());
        Thread.sleep(1500);
        assertTrue(connectedEvent(port) == null);
    }

    @Test
    public void theStaticStopStopsTheEngine() throws Exception {
        try (ServerSocket server = localServer()) {
            de.blinkt.openvpn.a_2.a(app, "client\nproto tcp\nremote 127.0.0.1 " + closedPort() + "\nremote 127.0.0.1 "
                    + server.getLocalPort() + "\n");
            assertTrue(waitFor(VpnStatus::isVPNActive, 1000));
            assertTrue(waitFor(() -> ServerHelper.isAppConnected(app) && !bound().isEmpty(), 10000));

            de.blinkt.openvpn.a_2.b(app);
            assertTrue(waitFor(() -> !VpnStatus.isVPNActive(), 5000));
        }
    }

    @Test
    public void byteCountsReachListenersOnlyThroughTheUpdateMethod() {
        List<long[]> counts = new ArrayList<>();
        VpnStatus.ByteCountListener byteCounts = (in, out, diffIn, diffOut) -> counts.add(new long[]{in, out, diffIn, diffOut});
        VpnStatus.addByteCountListener(byteCounts);
        try {
            assertTrue(counts.isEmpty());
            VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, ConnectionStatus.LEVEL_START);
            VpnStatus.updateByteCount(100, 50);
            VpnStatus.updateByteCount(300, 80);
            assertEquals(2, counts.size());
            assertTrue(Arrays.equals(new long[]{300, 80, 200, 30}, counts.get(1)));
        } finally {
            VpnStatus.removeByteCountListener(byteCounts);
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }
}
