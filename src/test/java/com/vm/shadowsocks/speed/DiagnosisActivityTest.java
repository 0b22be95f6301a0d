package com.vm.shadowsocks.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.pelbenor.free.R;
import com.sun.net.httpserver.HttpServer;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerListDbHelper;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.ui.ServersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The diagnosis screen: device report, probes against this machine (the probe hosts setting points at 127.0.0.1,
 * the server list comes from the backend stand-in with servers on local ports), the result text and its button,
 * the exit dialog while it runs, and the no-network path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiagnosisActivityTest {

    private static final String PROBE_BODY = "diagnosis-probe-ok";

    private Application app;
    private HttpServer probeServer;
    private final AtomicInteger probeHits = new AtomicInteger();
    private ServerSocket openServer;
    private final AtomicInteger accepted = new AtomicInteger();
    private String[] savedProbeHosts;

    @Before
    public void setUp() throws Exception {
        // singletons that outlive one Robolectric test hold the earlier test's context
        clearStatic(ServerListDbHelper.class, "instance");
        clearStatic(PreferenceStore.class, "instance");
        clearStatic(com.vm.shadowsocks.traffic.TrafficHelper.class, "instance");
        clearStatic(com.vm.shadowsocks.vip.VipHelper.class, "instance");
        DiagnosisActivity.isDiagnosing = false;
        app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("server_list.db");

        int port = BackendServer.start();
        ApiUrls.setHost("127.0.0.1:" + port);

        // an HTTP server for the two URL probes
        probeServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        probeServer.createContext("/", exchange -> {
            probeHits.incrementAndGet();
            byte[] body = PROBE_BODY.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        probeServer.start();
        String url = "http://127.0.0.1:" + probeServer.getAddress().getPort() + "/";

        // the probe hosts setting: port 80 of this machine instead of the named hosts, the URLs at the local server
        savedProbeHosts = DiagnosisActivity.probeHosts;
        DiagnosisActivity.probeHosts = new String[]{"127.0.0.1", "127.0.0.1", "127.0.0.1", url + "vpn", url + "google"};

        // a server port that accepts connections
        openServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!openServer.isClosed()) {
                try (Socket socket = openServer.accept()) {
                    accepted.incrementAndGet();
                } catch (Exception ignored) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @After
    public void tearDown() throws Exception {
        DiagnosisActivity.probeHosts = savedProbeHosts;
        BackendServer.stop();
        probeServer.stop(0);
        openServer.close();
    }

    @Test
    public void reachableServerGivesConnectNow() throws Exception {
        int closed = closedPort();
        JsonArray ss = new JsonArray();
        ss.add(BackendServer.ssServer(11, "127.0.0.1", openServer.getLocalPort(), "DE", false, true));
        JsonArray ov = new JsonArray();
        ov.add(BackendServer.ovServer(21, "127.0.0.1", closed, "JP", false, true));
        BackendServer.setServerList("31001", ss, ov);

        ActivityController<DiagnosisActivity> controller = Robolectric.buildActivity(DiagnosisActivity.class).setup();
        DiagnosisActivity activity = controller.get();
        TextView status = (TextView) activity.findViewById(R.id.status_text);
        assertEquals(app.getString(R.string.diagnosis_start_text).toUpperCase(), status.getText().toString());

        activity.findViewById(R.id.percent_view).performClick();
        assertTrue(DiagnosisActivity.isDiagnosing);
        assertFalse("the start button is off while it runs", activity.findViewById(R.id.percent_view).isClickable());
        TextView endButton = (TextView) activity.findViewById(R.id.end_button);
        waitFor("the result", () -> endButton.getText().length() > 0);

        assertFalse(DiagnosisActivity.isDiagnosing);
        String place = app.getString(R.string.country_name_de) + " - DE-11";
        assertEquals(app.getString(R.string.diagnosis_end_progress, place),
                ((TextView) activity.findViewById(R.id.end_progress_text)).getText().toString());
        assertEquals(app.getString(R.string.diagnosis_end_connect_now), endButton.getText().toString());
        assertTrue("the server's port was probed", accepted.get() >= 1);
        assertEquals("both URL probes ran", 2, probeHits.get());
        assertEquals("the list came from the backend stand-in", 1, BackendServer.received("/servers/check").size());

        // the result layout fades in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.diagnosis_end_layout).getVisibility());

        activity.findViewById(R.id.end_button_container).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ServersActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noReachableServerGivesAllFailAndTheEmail() throws Exception {
        int closed = closedPort();
        JsonArray ss = new JsonArray();
        ss.add(BackendServer.ssServer(12, "127.0.0.1", closed, "US", false, true));
        JsonArray ov = new JsonArray();
        ov.add(BackendServer.ovServer(22, "127.0.0.1", closed, "GB", false, true));
        BackendServer.setServerList("31002", ss, ov);

        DiagnosisActivity activity = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
        activity.findViewById(R.id.percent_view).performClick();
        TextView endButton = (TextView) activity.findViewById(R.id.end_button);
        waitFor("the result", () -> endButton.getText().length() > 0);

        assertEquals(app.getString(R.string.diagnosis_end_progress_all_fail),
                ((TextView) activity.findViewById(R.id.end_progress_text)).getText().toString());
        assertEquals(app.getString(R.string.diagnosis_end_send_email), endButton.getText().toString());

        activity.findViewById(R.id.end_button_container).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@appvendor.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("AndroidId:"));
        assertTrue(body, body.contains("connectPort=false, host=127.0.0.1, port=80"));
        assertTrue(body, body.contains("host=US US-12:127.0.0.1, port=" + closed));
        assertTrue("the URL probes' replies are in the report: " + body, body.contains(PROBE_BODY));
        assertFalse("the screen stays", activity.isFinishing());

        // a long press always e-mails
        activity.findViewById(R.id.end_button_container).performLongClick();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertNotNull(again);
        assertEquals(Intent.ACTION_SENDTO, again.getAction());
    }

    @Test
    public void exitDialogWhileDiagnosing() throws Exception {
        JsonArray ss = new JsonArray();
        ss.add(BackendServer.ssServer(13, "127.0.0.1", closedPort(), "US", false, true));
        BackendServer.setServerList("31003", ss, new JsonArray());

        DiagnosisActivity activity = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
        activity.findViewById(R.id.percent_view).performClick();
        assertTrue(DiagnosisActivity.isDiagnosing);

        activity.onBackPressed();
        MaterialDialog dialog = latestMaterialDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.diagnosis_exit_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();   // stay
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        MaterialDialog second = latestMaterialDialog();
        assertTrue(second != dialog && second.isShowing());
        second.getActionButton(DialogAction.NEGATIVE).performClick();   // leave
        idle();
        assertTrue(activity.isFinishing());
        TextView endButton = (TextView) activity.findViewById(R.id.end_button);
        waitFor("the task to end", () -> endButton.getText().length() > 0);
    }

    @Test
    public void backWhenIdleLeavesWithoutDialog() {
        DiagnosisActivity activity = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void noNetworkShowsTheToastAndProbesNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        DiagnosisActivity activity = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
        activity.findViewById(R.id.percent_view).performClick();
        idle();
        assertEquals(app.getString(R.string.home_toast_no_internet), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        idle();
        assertEquals(0, BackendServer.received("/servers/check").size());
        assertEquals(0, probeHits.get());
        assertEquals("", ((TextView) activity.findViewById(R.id.end_button)).getText().toString());
    }

    // ---- helpers

    private static MaterialDialog latestMaterialDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a MaterialDialog is shown: " + dialog, dialog instanceof MaterialDialog);
        return (MaterialDialog) dialog;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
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
