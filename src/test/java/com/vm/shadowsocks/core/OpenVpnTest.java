/*
 * Connects and disconnects through the OpenVPN path by calling ServerHelper.startVpnService with
 * protocol 1 and listening to VpnStatus state updates. Each update is stored twice, as
 * "state,message" text in states and as its level in levels, at the same index, so a level's
 * position finds its message. The connect test reads the fields of the SUCCESS message, checks
 * that the app binds StatusService and sends its connected event, then disconnects through
 * OpenVpnManager. The closed-port test checks that neither a connected level nor a binding
 * appears.
 */
package com.vm.shadowsocks.core;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonObject;
import com.vm.shadowsocks.db.OpenVpnServerConfig;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * OpenVPN connect/disconnect: ServerHelper.startVpnService with an OpenVpnServerConfig starts the engine stand-in
 * with the config text; it reaches the config's remote (a local listener) or reports NOPROCESS; App binds
 * StatusService on LEVEL_CONNECTED, sends the connected event and unbinds when stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    /**
     * Stays index-aligned with states because both lists are appended in the same callback.
     */
    private final List<ConnectionStatus> levels = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        startBackend();
        PreferenceStore.getInstance(app).setVpnProtocol(1);
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String message, int resId, ConnectionStatus level) {
                states.add(state + "," + message);
                levels.add(level);
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        });
    }

    private static OpenVpnServerConfig server(int port) {
        OpenVpnServerConfig config = OpenVpnServerConfig.createDefault();
        config.id = 9;
        config.host = "127.0.0.1";
        config.port = String.valueOf(port);
        // tcpPorts is quoted list text holding the same port, e.g. ['12345'] for port 12345, so
        // the TCP port list also names the local listener.
        config.tcpPorts = "['" + port + "']";
        config.country = "DE";
        return config;
    }

    private static boolean sentConnectedEvent(String server) {
        for (JsonObject event : BackendServer.received("/analytics/send_event")) {
            // Only the server field of the first parameters object is compared; events with other
            // names or servers are skipped.
            if ("V1_home_connected".equals(event.get("event_name").getAsString()) && server.equals(
                    event.getAsJsonArray("parameters").get(0).getAsJsonObject().get("server").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectsToTheConfigsRemoteAndAppBindsStatusService() throws Exception {
        try (ServerSocket server = localServer()) {
            int port = server.getLocalPort();
            ServerHelper.startVpnService(app, server(port));
            waitFor("connected", () -> levels.contains(ConnectionStatus.LEVEL_CONNECTED));
            assertTrue(ServerHelper.isAppConnected(app));
            // Index 0 is the state and the message's comma fields follow. The test expects SUCCESS
            // first, the host as the message's third field and the port as its fourth.
            String[] success = states.get(levels.indexOf(ConnectionStatus.LEVEL_CONNECTED)).split(",");
            assertEquals("SUCCESS", success[1]);
            assertEquals("127.0.0.1", success[3]);
            assertEquals(String.valueOf(port), success[4]);
            assertEquals("App binds StatusService", 1, shadowOf(app).getBoundServiceConnections().size());
            // App sends "V1_home_connected" with the server it parses from the SUCCESS message
            waitFor("connected event", () -> sentConnectedEvent("ov:127.0.0.1:" + port));

            de.blinkt.openvpn.OpenVpnManager manager = new de.blinkt.openvpn.OpenVpnManager(app); // HomeActivity's disconnect
            // The manager is bound before disconnect is called on it.
            manager.bind();
            manager.disconnect(app);
            // Stopping is detected when the last recorded state starts with NOPROCESS.
            waitFor("stopped", () -> states.get(states.size() - 1).startsWith("NOPROCESS"));
            assertFalse(ServerHelper.isAppConnected(app));
            // The unbinding is counted on the application and matches the single binding made on
            // connect.
            assertEquals("App unbinds", 1, shadowOf(app).getUnboundServiceConnections().size());
        }
    }

    @Test
    public void aClosedPortReportsNotConnected() {
        ServerHelper.startVpnService(app, server(closedPort()));
        // Waiting for more than two levels as well as an inactive VPN matters, because the VPN is
        // already inactive before the attempt starts. Waiting for inactivity alone could pass at
        // once.
        waitFor("the engine's answer", () -> levels.size() > 2 && !VpnStatus.isVPNActive());
        assertFalse(levels.contains(ConnectionStatus.LEVEL_CONNECTED));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
