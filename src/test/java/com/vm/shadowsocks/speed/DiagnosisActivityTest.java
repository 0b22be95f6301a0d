/*
 * Robolectric tests of DiagnosisActivity with every probe aimed at this machine. setUp starts the
 * backend, a loopback HTTP server for the URL probes and a socket server that accepts and counts
 * connections, then replaces the static probeHosts array. Each test calls diagnose to publish one
 * Shadowsocks and one OpenVPN server on chosen ports, opens the screen and starts the run, then
 * waits for the end button text, which only appears when the run ends. Since probeHosts is static
 * and shared across tests, tearDown restores the saved array and stops both servers. The two
 * counters show which probes actually ran.
 */
package com.vm.shadowsocks.speed;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import com.vm.shadowsocks.ui.ServersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

/**
 * The diagnosis screen: probes against this machine (the probe hosts setting at 127.0.0.1, the server list from the
 * backend stand-in with servers on local ports), the result and its button, the exit dialog, the no-network path.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisActivityTest {

    /**
     * Static final, so it holds the default array from class load before any setUp replaces it;
     * tearDown puts it back.
     */
    private static final String[] PROBE_HOSTS = DiagnosisActivity.probeHosts;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on server threads and read from the test thread, hence atomic.
     */
    private final AtomicInteger probeHits = new AtomicInteger();
    private final AtomicInteger accepted = new AtomicInteger();
    private HttpServer probeServer;
    private ServerSocket openServer;
    private DiagnosisActivity activity;

    @Before
    public void setUp() throws Exception {
        startBackend();
        // the two URL probes reach a local HTTP server; the socket probes port 80 of this machine
        probeServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        probeServer.createContext("/", exchange -> {
            probeHits.incrementAndGet();
            // 18 is the byte length of the body written below; that body later shows up in the
            // failure report.
            exchange.sendResponseHeaders(200, 18);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("diagnosis-probe-ok".getBytes());
            }
        });
        probeServer.start();
        String url = "http://127.0.0.1:" + probeServer.getAddress().getPort() + "/";
        // Three plain hosts, then two URLs; both URLs fall under the single "/" context, so each
        // URL probe adds one hit.
        DiagnosisActivity.probeHosts = new String[]{"127.0.0.1", "127.0.0.1", "127.0.0.1", url + "vpn", url + "google"};

        openServer = localServer(); // a server port that accepts connections
        // Accept loop on its own thread: each connection is closed at once and counted. After
        // tearDown closes openServer, accept throws, the exception is ignored and the isClosed
        // check ends the loop.
        new Thread(() -> {
            while (!openServer.isClosed()) {
                try {
                    openServer.accept().close();
                    accepted.incrementAndGet();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        DiagnosisActivity.probeHosts = PROBE_HOSTS;
        probeServer.stop(0);
        openServer.close();
    }

    /** Serves one Shadowsocks and one OpenVPN server, opens the screen and taps its start button. */
    private void diagnose(int ssPort, int ovPort) {
        JsonArray ss = new JsonArray();
        // Ids 11 and 21 and the country codes make up the labels in the results, such as DE-11.
        ss.add(BackendServer.ssServer(11, "127.0.0.1", ssPort, "DE", false, true));
        JsonArray ov = new JsonArray();
        ov.add(BackendServer.ovServer(21, "127.0.0.1", ovPort, "JP", false, true));
        BackendServer.setServerList("31001", ss, ov);
        // setup() runs create through resume and makes the views visible, so the start view can be
        // clicked.
        activity = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
        activity.findViewById(R.id.percent_view).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForResult() {
        // The end button's text is empty until the run ends. The probes run off the main thread,
        // so waitFor polls.
        waitFor("the result", () -> text(R.id.end_button).length() > 0);
    }

    @Test
    public void reachableServerGivesConnectNow() {
        // Only the Shadowsocks entry points at the accepting socket, so the result names DE-11.
        diagnose(openServer.getLocalPort(), closedPort());
        assertTrue(DiagnosisActivity.isDiagnosing);
        assertFalse("the start button is off while it runs", activity.findViewById(R.id.percent_view).isClickable());
        waitForResult();
        assertFalse(DiagnosisActivity.isDiagnosing);
        // The label is built from the German country-name resource, then " - ", then code and id:
        // DE and 11 give "... - DE-11".
        assertEquals(app.getString(R.string.diagnosis_end_progress, app.getString(R.string.country_name_de) + " - DE-11"),
                text(R.id.end_progress_text));
        assertEquals(app.getString(R.string.diagnosis_end_connect_now), text(R.id.end_button));
        assertTrue("the server's port was probed", accepted.get() >= 1);
        assertEquals("both URL probes ran", 2, probeHits.get());
        assertEquals("the list came from the backend", 1, BackendServer.received("/servers/check").size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the result layout fades in
        assertEquals(View.VISIBLE, activity.findViewById(R.id.diagnosis_end_layout).getVisibility());
        activity.findViewById(R.id.end_button_container).performClick();
        assertEquals(ServersActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Connect now opens the server list and finishes the diagnosis screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noReachableServerGivesAllFailAndTheEmail() {
        // One closed port for both servers, so the report line for DE-11 can be matched by that
        // port.
        int closed = closedPort();
        diagnose(closed, closed);
        waitForResult();
        assertEquals(app.getString(R.string.diagnosis_end_progress_all_fail), text(R.id.end_progress_text));
        assertEquals(app.getString(R.string.diagnosis_end_send_email), text(R.id.end_button));

        activity.findViewById(R.id.end_button_container).performClick();
        // The body of the email intent is the diagnosis report; it starts as the next activity.
        Intent mail = nextStartedActivity();
        assertEquals("mailto:feedback@appvendor.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("AndroidId:"));
        assertTrue(body, body.contains("connectPort=false, host=127.0.0.1, port=80"));
        assertTrue(body, body.contains("host=DE DE-11:127.0.0.1, port=" + closed));
        // The body sent by probeServer's handler shows the URL probes' responses are copied into
        // the report.
        assertTrue("the URL probes' replies are in the report: " + body, body.contains("diagnosis-probe-ok"));
        assertFalse("the screen stays", activity.isFinishing());
    }

    @Test
    public void exitDialogWhileDiagnosing() {
        diagnose(closedPort(), closedPort());
        // Back is pressed right after the run starts, while it is still diagnosing, so the exit
        // dialog is offered.
        activity.onBackPressed();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.diagnosis_exit_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick(); // stay
        // idle() runs the dismissal the click posted to the main looper before the check.
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick(); // leave
        idle();
        assertTrue(activity.isFinishing());
        // The result still appears after the activity has started finishing.
        waitForResult();
    }

    @Test
    public void noNetworkShowsTheToastAndProbesNothing() throws Exception {
        // A null active network makes the screen treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        diagnose(openServer.getLocalPort(), openServer.getLocalPort());
        idle();
        assertEquals(app.getString(R.string.home_toast_no_internet), ShadowToast.getTextOfLatestToast());
        // The pause gives any background probe time to run before the counters show that none did.
        Thread.sleep(300);
        idle();
        assertTrue(BackendServer.received("/servers/check").isEmpty());
        assertEquals(0, probeHits.get() + accepted.get());
        assertEquals("", text(R.id.end_button));
    }
}
