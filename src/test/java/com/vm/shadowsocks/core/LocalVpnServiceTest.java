package com.vm.shadowsocks.core;

import static com.vm.shadowsocks.VpnTestSupport.closedPort;
import static com.vm.shadowsocks.VpnTestSupport.localServer;
import static com.vm.shadowsocks.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import com.pelbenor.free.commonlib.db.AllowedAppsDbHelper;
import com.vm.shadowsocks.App;
import com.google.gson.JsonObject;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.db.ServerInfo;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import backend.BackendServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shadowsocks connect/disconnect through the app's own classes: ServerHelper.startVpnService sets ProxyUrl and
 * starts LocalVpnService, which reports CONNECTING then CONNECTED when the server answers (a local TCP
 * listener), DISCONNECTED when it doesn't (a closed port), and stops when IsRunning is cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class LocalVpnServiceTest {

    private App app;
    private final List<LocalVpnService.STATUS> heard = new ArrayList<>();
    private final List<Boolean> runningWhenHeard = new ArrayList<>();
    private final LocalVpnService.onStatusChangedListener listener = new LocalVpnService.onStatusChangedListener() {
        @Override
        public void onStatusChanged(String status, LocalVpnService.STATUS state) {
            assertTrue("listeners are called on the main thread", Looper.getMainLooper().isCurrentThread());
            heard.add(state);
            runningWhenHeard.add(LocalVpnService.IsRunning);
        }

        @Override
        public void onLogReceived(String logString) {
        }
    };

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        BackendServer.start();
        ApiUrls.setHost(BackendServer.hostPort());
        PreferenceStore.getInstance(app).setVpnProtocol(0);
        LocalVpnService.addOnStatusChangedListener(listener);
    }

    @After
    public void tearDown() {
        LocalVpnService.IsRunning = false;
        LocalVpnService.removeOnStatusChangedListener(listener);
        app.onTerminate();
        BackendServer.stop();
    }

    private static ServerInfo server(int port) {
        ServerInfo info = new ServerInfo();
        info.serverId = 7;
        info.protocol = "ss";
        info.method = "aes-256-cfb";
        info.password = "secret";
        info.host = "127.0.0.1";
        info.port = String.valueOf(port);
        info.country = "US";
        info.district = "Test";
        info.state = "enabled";
        return info;
    }

    private ServiceController<LocalVpnService> startFromHelper(ServerInfo info) {
        ServerHelper.startVpnService(app, info);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("ServerHelper starts the service", started);
        assertEquals(LocalVpnService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LocalVpnService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void connectsWhenTheServerAnswersAndStopsWhenIsRunningIsCleared() throws Exception {
        try (ServerSocket server = localServer()) {
            int port = server.getLocalPort();
            ServiceController<LocalVpnService> controller = startFromHelper(server(port));
            assertEquals("ss://aes-256-cfb:secret@127.0.0.1:" + port, LocalVpnService.ProxyUrl);

            assertTrue(waitFor(() -> heard.contains(LocalVpnService.STATUS.CONNECTED), 10000));
            assertEquals(Arrays.asList(LocalVpnService.STATUS.CONNECTING, LocalVpnService.STATUS.CONNECTED), heard);
            assertEquals(Boolean.TRUE, runningWhenHeard.get(1));
            assertTrue(LocalVpnService.IsRunning);
            assertEquals("127.0.0.1", PreferenceStore.getInstance(app).getLastHost());

            // on CONNECTED App refreshes the server list when due and sends the link log, in the background
            assertTrue(waitFor(() -> !BackendServer.received("/servers/linklog").isEmpty(), 10000));
            JsonObject linkLog = BackendServer.received("/servers/linklog").get(0);
            assertEquals("127.0.0.1", linkLog.get("host").getAsString());
            assertEquals(port, linkLog.get("port").getAsInt());
            assertTrue(waitFor(() -> !BackendServer.received("/servers/check").isEmpty(), 10000));

            // how HomeActivity, NotifierActionActivity and PreferenceActivity stop it
            LocalVpnService.IsRunning = false;
            assertTrue(waitFor(() -> heard.contains(LocalVpnService.STATUS.DISCONNECTED), 5000));
            assertEquals(LocalVpnService.STATUS.DISCONNECTED, heard.get(heard.size() - 1));
            assertFalse(LocalVpnService.IsRunning);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    @Test
    public void reportsDisconnectedWhenTheServerDoesNotAnswer() throws Exception {
        startFromHelper(server(closedPort()));

        assertTrue(waitFor(() -> heard.contains(LocalVpnService.STATUS.DISCONNECTED), 10000));
        assertEquals(Arrays.asList(LocalVpnService.STATUS.CONNECTING, LocalVpnService.STATUS.DISCONNECTED), heard);
        assertFalse(LocalVpnService.IsRunning);
        assertFalse(ServerHelper.isAppConnected(app));
        assertTrue("no link log without a connection", BackendServer.received("/servers/linklog").isEmpty());
    }

    @Test
    public void destroyingTheServiceReportsDisconnected() throws Exception {
        try (ServerSocket server = localServer()) {
            LocalVpnService.ProxyUrl = "ss://aes-256-cfb:secret@127.0.0.1:" + server.getLocalPort();
            ServiceController<LocalVpnService> controller =
                    Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
            assertTrue(waitFor(() -> heard.contains(LocalVpnService.STATUS.CONNECTED), 10000));

            controller.destroy();
            assertTrue(waitFor(() -> heard.contains(LocalVpnService.STATUS.DISCONNECTED), 5000));
            assertFalse(LocalVpnService.IsRunning);
        }
    }

    @Test
    public void anInvalidProxyUrlReportsDisconnected() {
        LocalVpnService.ProxyUrl = "http://127.0.0.1:1";
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);

        assertTrue(waitFor(() -> heard.contains(LocalVpnService.STATUS.DISCONNECTED), 5000));
        assertFalse(LocalVpnService.IsRunning);
    }

    @Test
    public void parsesTheProxyUrl() {
        assertEquals(Arrays.asList("aes-256-cfb", "p:w@d", "example.host", "8388"),
                Arrays.asList(LocalVpnService.parseProxyUrl("ss://aes-256-cfb:p:w@d@example.host:8388")));
        assertNull(LocalVpnService.parseProxyUrl("ss://aes-256-cfb@host:1"));
        assertNull(LocalVpnService.parseProxyUrl("ss://m:p@host:port"));
        assertNull(LocalVpnService.parseProxyUrl(null));
    }

    /** The block list (AllowedAppsDbHelper rows with is_allowed 0) reaches the VPN builder. */
    @Test
    public void theBlockListReachesTheVpnBuilder() throws Exception {
        AllowedAppsDbHelper.getInstance(app).insertApp("com.example.blocked", "Blocked", 0, 10123);
        try (ServerSocket server = localServer()) {
            LocalVpnService.ProxyUrl = "ss://aes-256-cfb:secret@127.0.0.1:" + server.getLocalPort();
            ServiceController<RecordingService> controller =
                    Robolectric.buildService(RecordingService.class).create().startCommand(0, 1);
            assertTrue(waitFor(() -> heard.contains(LocalVpnService.STATUS.CONNECTED), 10000));
            assertTrue(controller.get().disallowed.contains("com.example.blocked"));
            LocalVpnService.IsRunning = false;
            assertTrue(waitFor(() -> heard.contains(LocalVpnService.STATUS.DISCONNECTED), 5000));
        } finally {
            AllowedAppsDbHelper.getInstance(app).removeApp("com.example.blocked");
        }
    }

    /** LocalVpnService that records the apps its builder keeps out of the VPN. */
    public static class RecordingService extends LocalVpnService {
        final List<String> disallowed = new ArrayList<>();

        @Override
        public void addDisallowedApplication(VpnService.Builder builder, String packageName) {
            disallowed.add(packageName);
            super.addDisallowedApplication(builder, packageName);
        }
    }
}
