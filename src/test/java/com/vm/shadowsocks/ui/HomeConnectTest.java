/*
 * Connects from HomeActivity to local TCP listeners that HomeTestBase serves as the backend's
 * server list, for Shadowsocks and OpenVPN and for both the best server and a chosen id. The
 * connect helper puts entry 0 on a closed port and entry 1 on a live listener, so a successful
 * connect must end on host(1). It checks that the state moves through 0, 1 and 2, and it checks
 * the stored host and port. Other tests cover the VPN consent intent, a missing network, a
 * best-server search where nothing answers, and a list entry whose host starts nothing. For
 * Shadowsocks the test itself creates LocalVpnService from the recorded start intent.
 */
package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import backend.BackendServer;
import de.blinkt.openvpn.core.VpnStatus;

/** Connect from the Home screen: both protocols, best or chosen server, consent, no network, no server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class HomeConnectTest extends HomeTestBase {

    /** protocol 0 = Shadowsocks, 1 = OpenVPN; serverId -1 = best server. Servers: 0 closed, 1 listening. */
    private int connect(int protocol, int serverId) throws Exception {
        int port = vpnServer(1);
        serveServers(closedPort(0), port);
        // The OpenVPN best-server search probes port 80 as well, so entry 1 needs a listener there
        // to count as reachable.
        if (protocol == 1 && serverId == -1) {
            webPort(1);
        }
        PreferenceStore.getInstance(context).setVpnProtocol(protocol);
        ServerHelper.loadServers(context, protocol, true);
        // -1 selects best-server mode; 302 and 402 name entry 1 directly, since ids are 301+i and
        // 401+i.
        PreferenceStore.getInstance(context).writeLastServerId(serverId);
        openHome();
        assertEquals(0, state());
        assertEquals(context.getString(R.string.home_server_connect), text(R.id.server_tips));

        // Running one task at a time lets the test see the connecting state 1 before the connect
        // completes.
        clickConnectUntilConnecting();
        assertEquals(1, state());
        assertEquals(context.getString(R.string.home_activity_connecting), text(R.id.status));
        assertEquals(context.getString(R.string.home_server_connecting), text(R.id.server_tips));
        if (protocol == 0) {
            // Robolectric records the start of LocalVpnService but does not run it, so the
            // Shadowsocks path has to be played by hand; the OpenVPN path reaches connected
            // without this step.
            runStartedVpnService();
        }
        waitForConnected();
        // Best-server mode stays on exactly when the connect began with -1.
        assertEquals(-1 == serverId, ServerHelper.isBestServerMode(context));
        assertEquals(host(1), PreferenceStore.getInstance(context).getLastHost());
        // readPort returns the port as a string, so the int is converted with String.valueOf
        // before comparing.
        assertEquals(String.valueOf(port), PreferenceStore.getInstance(context).readPort());
        return port;
    }

    @Test
    public void shadowsocksBestServer() throws Exception {
        int port = connect(0, -1);
        // ProxyUrl ends in @host:port, which pins the proxy to entry 1 and its listening port.
        assertTrue(LocalVpnService.ProxyUrl.endsWith("@" + host(1) + ":" + port));
        assertTrue(LocalVpnService.IsRunning);
        assertTrue(BackendServer.eventNames().contains("V1_home_connect"));
        // the service's CONNECTING is no connect: one connect counts once
        com.vm.shadowsocks.VpnTestSupport.waitFor(() -> false, 300);
        // The count must be exactly 1, because the service's own connecting report must not count
        // as a second connect.
        assertEquals(1L, com.vm.shadowsocks.ui.rating.RatingDialog.getConnectedCount(context));
    }

    @Test
    public void shadowsocksChosenServer() throws Exception {
        // Entry 1 is served as JP, so a connect to 302 shows Japan.
        connect(0, 302);
        assertEquals("Japan", text(R.id.country_text));
    }

    @Test
    public void openVpnBestServer() throws Exception {
        connect(1, -1);
        assertTrue(VpnStatus.isVPNActive());
        assertTrue(ServerHelper.isAppConnected(context));
    }

    @Test
    public void openVpnChosenServer() throws Exception {
        // 402 is entry 1 of the OpenVPN list, served as JP.
        connect(1, 402);
        assertTrue(VpnStatus.isVPNActive());
        assertEquals("Japan", text(R.id.country_text));
    }

    @Test
    public void vpnConsentIsAskedFirst() throws Exception {
        serveServers(vpnServer(0));
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        openHome();
        Intent consent = new Intent("com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result means the system still asks for consent, so Home must start
        // this intent for a result instead of connecting.
        ShadowVpnService.setPrepareResult(consent);

        clickConnect();
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(consent.getAction(), asked.getAction());
        // Home stays idle while the consent screen is up.
        assertEquals(0, state());

        // The prepare result is cleared before RESULT_OK is handed back, so a second prepare check
        // does not ask for consent again.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        runStartedVpnService();
        waitForConnected();
    }

    @Test
    public void withoutNetworkAToastAndNoConnect() {
        openHome();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With a null active network, Home sees no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);

        clickConnect();
        assertEquals(context.getString(R.string.home_toast_no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, state());
    }

    @Test
    public void bestServerModeWithNoServerAnsweringShowsTheNoServerDialog() throws Exception {
        // The closed port is kept so that listenOn can open the same port on entry 1 later.
        int port = closedPort(1);
        serveServers(closedPort(0), port);
        BackendServer.setUsage(host(1), 5);
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        openHome();

        clickConnect();
        waitFor("no-server dialog", () -> latestDialogIs(MaterialDialog.class));
        assertEquals(0, state());
        // On a failed search the status returns to the blue idle colour.
        assertEquals(color(R.color.home_text_blue), textColor(R.id.status));
        assertEquals(context.getString(R.string.home_server_connect), text(R.id.server_tips));

        // "connect" tries again, without the port check: the best-ranked server, which answers now
        listenOn(1, port);
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After the positive action the connect goes ahead and reaches connected through
        // LocalVpnService.
        idle();
        runStartedVpnService();
        waitForConnected();
    }

    @Test
    public void aChosenServerThatIsNoServerShowsRetryAndTheTimeoutStaysQuiet() throws Exception {
        // the list's entry is the placeholder "no server" host: nothing is started
        com.google.gson.JsonArray ss = new com.google.gson.JsonArray();
        ss.add(BackendServer.ssServer(350, "vpn.example", 443, "FR", false, true));
        BackendServer.setServerList("20991231", ss, new com.google.gson.JsonArray());
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        ServerHelper.loadServers(context, 0, true);
        PreferenceStore.getInstance(context).writeLastServerId(350);
        openHome();

        clickConnect();
        waitFor("retry state", () -> "Retry".equals(text(R.id.status)));
        assertEquals(0, state());
        assertEquals(color(R.color.home_text_red), textColor(R.id.status));
        assertNull(ShadowToast.getTextOfLatestToast());

        // 30 s later: no "connect timeout" toast, no second disconnect
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // idleFor moves the looper clock past 30 s; the toast is still null, so the timeout
        // handler showed nothing.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Retry", text(R.id.status));
        assertFalse(BackendServer.eventNames().contains("v2_home_connect_timeout"));
    }

    /**
     * A null latest dialog gives false, because isInstance(null) is false; a dialog that exists
     * but is hidden also gives false.
     */
    private static boolean latestDialogIs(Class<?> type) {
        return type.isInstance(org.robolectric.shadows.ShadowDialog.getLatestDialog())
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
    }
}
