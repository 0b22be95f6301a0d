package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.gson.JsonArray;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import util.TimeGate;
import util.android.format.SizeFormatter;

/**
 * Helpers of the Home screen tests: the backend stand-in with a server list that points at local TCP listeners
 * (the VPN servers), Home started as SplashActivity starts it, the system's part in starting LocalVpnService,
 * and reading the screen. Abstract, so the test runner skips it.
 */
public abstract class HomeTestBase {

    /**
     * Static, so versions keep rising across all tests in this JVM and every serveServers call
     * publishes a higher one.
     */
    private static int listVersion = 20990000;

    protected Context context;
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity home;
    protected final List<ServerSocket> vpnServers = new ArrayList<>();

    @Before
    public void setUpHome() throws Exception {
        // Static state from an earlier test is reset first, before the backend starts and any
        // singleton is used.
        ScreensTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        ScreensTestSupport.startBackend();
        PlayBillingStandIn.clearPurchases();
        // the user gave the VPN consent earlier (a test may ask again)
        ShadowVpnService.setPrepareResult(null);
        // refresh the server list on every load (the interval /upgrade sets)
        PreferenceStore.getInstance(context).putLong("server_list_api_update_interval_millis", 0L);
        // no connect when the screen opens, unless a test asks for it
        PreferenceStore.getInstance(context).putBoolean(context.getString(R.string.key_connect_when_open), false);
    }

    @After
    public void tearDownHome() throws Exception {
        // Null when a test never opened Home.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Home is destroyed before the VPNs are stopped. The sockets and the backend are closed
        // only after the pause below.
        LocalVpnService.IsRunning = false;
        de.blinkt.openvpn.OpenVpnManager.stop(context);
        // A condition that never holds, used here as a pause of up to 200 ms before the listeners
        // close.
        VpnTestSupport.waitFor(() -> false, 200);
        for (ServerSocket socket : vpnServers) {
            socket.close();
        }
        BackendServer.stop();
        PlayBillingStandIn.clearPurchases();
    }

    /** The VPN server of list entry i: a TCP listener on 127.0.0.(i+1); returns its port. */
    protected int vpnServer(int i) throws Exception {
        // Port 0 lets the system pick a free port, and the socket stays open until tearDownHome
        // closes it.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName(host(i)));
        vpnServers.add(socket);
        return socket.getLocalPort();
    }

    /** Starts listening on 127.0.0.(i+1) at this port (a server that comes back). */
    protected void listenOn(int i, int port) throws Exception {
        // Binds the exact port already in the list, which has to be free again by then.
        vpnServers.add(new ServerSocket(port, 50, InetAddress.getByName(host(i))));
    }

    /** A port on 127.0.0.(i+1) where nothing listens. */
    protected static int closedPort(int i) throws Exception {
        // The port is free when picked and closed at once, so the list points at a port where
        // nothing listens.
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName(host(i)))) {
            return socket.getLocalPort();
        }
    }

    /** Something on port 80 of 127.0.0.(i+1): the web port ServerHelper probes for an OpenVPN best server. */
    protected void webPort(int i) throws Exception {
        // Port 80 is fixed, so each host can have it only once per test.
        vpnServers.add(new ServerSocket(80, 50, InetAddress.getByName(host(i))));
    }

    protected static String host(int i) {
        return "127.0.0." + (i + 1);
    }

    /**
     * The backend's server lists, entry i on 127.0.0.(i+1) at ports[i]: Shadowsocks ids 301+i, OpenVPN ids 401+i,
     * countries DE, JP, GB; all free servers.
     */
    protected void serveServers(int... ports) {
        JsonArray ss = new JsonArray();
        JsonArray ov = new JsonArray();
        String[] countries = {"DE", "JP", "GB"};
        for (int i = 0; i < ports.length; i++) {
            // More than three entries reuse the countries: entry 3 gets DE again.
            ss.add(BackendServer.ssServer(301 + i, host(i), ports[i], countries[i % 3], false, true));
            ov.add(BackendServer.ovServer(401 + i, host(i), ports[i], countries[i % 3], false, true));
        }
        BackendServer.setServerList(String.valueOf(++listVersion), ss, ov);
    }

    /** The user owns a subscription in the billing stand-in (Home's billing set-up finds it). */
    protected void subscribe() {
        PlayBillingStandIn.addPurchase("subs", "top_vpn_monthly", "standin-valid-purchase-token");
        // Drops the VipHelper instance, so that the next getInstance starts from the purchase
        // added above.
        VpnTestSupport.resetSingleton("com.vm.shadowsocks.vip.VipHelper", "instance");
    }

    /** Opens Home as SplashActivity does and lets its start-up work run. */
    protected HomeActivity openHome() {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra SplashActivity passes. -1 is the value Home gets from it here.
        intent.putExtra("msg_what", -1);
        // setup() runs create, start, resume and makes the activity visible. idle() then runs the
        // work those steps posted.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        idle();
        return home;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(String what, java.util.function.BooleanSupplier condition) {
        ScreensTestSupport.waitFor(what, condition);
    }

    protected void clickConnect() {
        home.findViewById(R.id.connect_btn).performClick();
        idle();
    }

    /** Clicks connect and runs the main looper only until Home leaves the idle state. */
    protected void clickConnectUntilConnecting() {
        home.findViewById(R.id.connect_btn).performClick();
        // At most 200 tasks are run, so a connect that never starts ends the loop and fails the
        // check that follows.
        for (int i = 0; i < 200 && state() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Plays the system's part when the app starts LocalVpnService (Robolectric only records the start). */
    protected void runStartedVpnService() {
        waitFor("LocalVpnService started", () -> hasStartedService());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records startService, so the service is built and started here with
        // start id 1.
        Robolectric.buildService(LocalVpnService.class, started).create().startCommand(0, 1);
    }

    private boolean hasStartedService() {
        Intent next;
        // Drops the starts of other services until LocalVpnService's is first, so that
        // getNextStartedService in runStartedVpnService takes exactly that one.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null) {
            if (LocalVpnService.class.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return false;
    }

    /** The connect state Home keeps: 0 idle, 1 connecting, 2 connected. */
    protected int state() {
        // Reads the private mainView field, which holds the StateController.
        return stateController().timeHelper.state;
    }

    protected StateController stateController() {
        try {
            java.lang.reflect.Field field = HomeActivity.class.getDeclaredField("mainView");
            field.setAccessible(true);
            return (StateController) field.get(home);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The remaining-data text Home shows a free user. */
    protected String remainingText() {
        // The value is passed to humanReadableSize as it is, so the text matches only if Home
        // formats it the same way.
        long kb = TrafficHelper.getInstance(context).getRemainingTraffic();
        return context.getString(R.string.remaining_data, SizeFormatter.humanReadableSize(kb));
    }

    protected String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    protected int textColor(int id) {
        return ((TextView) home.findViewById(id)).getCurrentTextColor();
    }

    protected int color(int res) {
        return context.getResources().getColor(res);
    }

    protected void waitForConnected() {
        waitFor("connected", () -> state() == 2);
        assertEquals(context.getString(R.string.home_server_connected), text(R.id.server_tips));
        assertEquals(color(R.color.home_text_green), textColor(R.id.status));
    }

    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        return dialog;
    }

    /** Asserts that a screen of this class was started (looks through the starts recorded since the last call). */
    protected static Intent assertStarted(Class<?> screen) {
        Intent intent;
        // Consumes each recorded start up to and including the match, so a later call cannot find
        // an earlier start.
        while ((intent = ScreensTestSupport.nextStartedActivity()) != null) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** Forgets the screen starts recorded so far. */
    protected static void forgetStarted() {
        // Stops at the first null, which means no recorded start is left.
        while (ScreensTestSupport.nextStartedActivity() != null) {
            // drained
        }
    }

    /** Makes a six-hourly gate due now, as if its time had passed. */
    protected void expire(String timeGateKey) {
        // Time 0 puts the gate's last run at the epoch, so its interval has passed and the next
        // check runs.
        TimeGate.saveTime(context, timeGateKey, 0L);
    }
}
