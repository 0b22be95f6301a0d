/*
 * Starts LocalVpnService under Robolectric, either through ServerHelper.startVpnService or
 * directly with a preset ProxyUrl, and follows the status reports a listener records. Each test
 * waits for one status to appear in the shared heard list, then checks the exact sequence, the
 * static IsRunning flag and, once connected, the requests the app made to the local backend.
 * Stopping works by clearing IsRunning, after which the service must report DISCONNECTED and stop
 * itself. A subclass records the packages handed to the VPN builder's disallow step, so the block
 * list can be checked.
 */
package com.vm.shadowsocks.core;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pelbenor.free.commonlib.db.AllowedAppsDbHelper;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.db.ServerInfo;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/**
 * Shadowsocks connect/disconnect: ServerHelper.startVpnService sets ProxyUrl and starts LocalVpnService, which reports
 * CONNECTING, then CONNECTED when the server (a local listener) answers or DISCONNECTED when it doesn't.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended in arrival order; tests compare it with exact lists that begin with CONNECTING.
     */
    private final List<LocalVpnService.STATUS> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        startBackend();
        PreferenceStore.getInstance(app).setVpnProtocol(0);
        LocalVpnService.addOnStatusChangedListener(new LocalVpnService.onStatusChangedListener() {
            @Override
            public void onStatusChanged(String status, LocalVpnService.STATUS state) {
                // A report from any other thread fails here, which pins status delivery to the
                // main looper.
                assertTrue("on the main thread", Looper.getMainLooper().isCurrentThread());
                heard.add(state);
            }

            @Override
            public void onLogReceived(String logString) {
            }
        });
    }

    private ServiceController<LocalVpnService> startFromHelper(int port) {
        ServerInfo info = new ServerInfo();
        info.serverId = 7;
        info.protocol = "ss";
        info.country = "US";
        info.method = "aes-256-cfb";
        info.password = "secret";
        info.host = "127.0.0.1";
        // The port is stored as text and reappears unchanged in the ProxyUrl asserted by the
        // caller.
        info.port = String.valueOf(port);
        ServerHelper.startVpnService(app, info);
        // startVpnService only issues the start request. Robolectric records the intent, and the
        // service is then built and run with it by hand through create and startCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocalVpnService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LocalVpnService.class, started).create().startCommand(0, 1);
    }

    private void waitForStatus(LocalVpnService.STATUS status) {
        waitFor(status.name(), () -> heard.contains(status));
    }

    @Test
    public void connectsWhenTheServerAnswersAndStopsWhenIsRunningIsCleared() throws Exception {
        try (ServerSocket server = localServer()) {
            int port = server.getLocalPort();
            ServiceController<LocalVpnService> controller = startFromHelper(port);
            assertEquals("ss://aes-256-cfb:secret@127.0.0.1:" + port, LocalVpnService.ProxyUrl);
            waitForStatus(LocalVpnService.STATUS.CONNECTED);
            assertEquals(Arrays.asList(LocalVpnService.STATUS.CONNECTING, LocalVpnService.STATUS.CONNECTED), heard);
            assertTrue(LocalVpnService.IsRunning);

            // on CONNECTED App refreshes the server list when due and sends the link log
            waitFor("link log", () -> !BackendServer.received("/servers/linklog").isEmpty());
            JsonObject linkLog = BackendServer.received("/servers/linklog").get(0);
            assertEquals("127.0.0.1", linkLog.get("host").getAsString());
            assertEquals(port, linkLog.get("port").getAsInt());
            waitFor("list refresh", () -> !BackendServer.received("/servers/check").isEmpty());

            LocalVpnService.IsRunning = false; // how HomeActivity, NotifierActionActivity, PreferenceActivity stop it
            waitForStatus(LocalVpnService.STATUS.DISCONNECTED);
            // The service must end itself once the flag is cleared, rather than be stopped from
            // outside.
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        }
    }

    @Test
    public void reportsDisconnectedWhenTheServerDoesNotAnswer() {
        // Nothing listens on closedPort, so the attempt fails and the sequence ends with
        // DISCONNECTED.
        startFromHelper(closedPort());
        waitForStatus(LocalVpnService.STATUS.DISCONNECTED);
        assertEquals(Arrays.asList(LocalVpnService.STATUS.CONNECTING, LocalVpnService.STATUS.DISCONNECTED), heard);
        assertFalse(LocalVpnService.IsRunning);
        assertFalse(ServerHelper.isAppConnected(app));
    }

    @Test
    public void anInvalidProxyUrlReportsDisconnected() {
        // An http URL is set directly on the static field, bypassing ServerHelper, and the service
        // must still end in DISCONNECTED.
        LocalVpnService.ProxyUrl = "http://127.0.0.1:1";
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        waitForStatus(LocalVpnService.STATUS.DISCONNECTED);
        assertFalse(LocalVpnService.IsRunning);
    }

    /** The block list (AllowedAppsDbHelper rows with is_allowed 0) reaches the VPN builder. */
    @Test
    public void theBlockListReachesTheVpnBuilder() throws Exception {
        // An is_allowed value of 0 puts the package on the block list.
        AllowedAppsDbHelper.getInstance(app).insertApp("com.example.blocked", "Blocked", 0, 10123);
        try (ServerSocket server = localServer()) {
            // ProxyUrl is set by hand because this service is built without ServerHelper.
            LocalVpnService.ProxyUrl = "ss://aes-256-cfb:secret@127.0.0.1:" + server.getLocalPort();
            ServiceController<RecordingService> controller =
                    Robolectric.buildService(RecordingService.class).create().startCommand(0, 1);
            waitForStatus(LocalVpnService.STATUS.CONNECTED);
            assertTrue(controller.get().disallowed.contains("com.example.blocked"));
            LocalVpnService.IsRunning = false;
            waitForStatus(LocalVpnService.STATUS.DISCONNECTED);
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
