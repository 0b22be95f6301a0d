/*
 * Robolectric tests of StatusService, with the protocol preference set to OpenVPN in setUp. Each
 * test feeds the OpenVPN engine's static VpnStatus a state or byte counts, builds the service, and
 * checks the effects. TimeLoopEvents are counted from the event recorder after the main looper's
 * clock is advanced. Byte counts are checked through TrafficHelper's unreported traffic and the
 * /servers/traffic requests the local backend records. tearDown destroys the service, so every
 * test must create it.
 */
package com.vm.shadowsocks.status;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pelbenor.free.status.StatusService;
import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.NoTrafficActivity;
import com.vm.shadowsocks.traffic.TrafficHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.time.Duration;

import backend.BackendServer;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import util.android.device.DeviceUtils;

/**
 * StatusService (bound by App while OpenVPN is connected): the 1 s TimeLoopEvent, the engine's byte counts added to
 * the unreported traffic and spent, and a free user without traffic stopped and sent to NoTrafficActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final VpnTestSupport.Events events = new VpnTestSupport.Events();
    private final TrafficHelper traffic = TrafficHelper.getInstance(app);
    /**
     * Set by start or directly in a test; tearDown destroys it.
     */
    private ServiceController<StatusService> controller;

    @Before
    public void setUp() throws Exception {
        startBackend();
        PreferenceStore.getInstance(app).setVpnProtocol(1);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The engine reports a state, then StatusService starts as App binds it. */
    private void start(String state, ConnectionStatus level) {
        // The detail is a SUCCESS line naming a local address and port 1194 over TCP; only the
        // state and level change between tests.
        VpnStatus.updateStateString(state, "SUCCESS,1,127.0.0.1,1194,tcp[AF_INET]:1194,x", 0, level);
        controller = Robolectric.buildService(StatusService.class).create();
    }

    private int timeLoopsAfter(long ms) {
        // idleFor advances the paused main looper's clock and runs every delayed message due in
        // that span, so the one-second posts fire without real waiting. The count is cumulative
        // since the recorder was created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return events.of(LocalVpnService.TimeLoopEvent.class).size();
    }

    @Test
    public void postsATimeLoopEventEachSecondWhileConnected() {
        start("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        int afterThreeSeconds = timeLoopsAfter(3050);
        // The range 3 to 5 leaves room for an event at creation as well as the ticks within 3050
        // ms.
        assertTrue("got " + afterThreeSeconds, afterThreeSeconds >= 3 && afterThreeSeconds <= 5);

        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        // The count stays the same after three more seconds, so nothing more is posted once the
        // state is NOPROCESS.
        assertEquals("the loop stops when disconnected", afterThreeSeconds, timeLoopsAfter(3000));
    }

    @Test
    public void noTimeLoopInShadowsocksMode() {
        PreferenceStore.getInstance(app).setVpnProtocol(0);
        start("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(0, timeLoopsAfter(3000));
    }

    @Test
    public void byteCountsAddToTheUnreportedTraffic() {
        traffic.setTrafficKB(100 * 1024 * 1024L);
        long before = traffic.getDeltaTraffic();
        start("VPN_GENERATE_CONFIG", ConnectionStatus.LEVEL_START);
        // Counts are running totals: 1000+500 and then 3000+700 add 1500 and then 2200, 3700 in
        // all, not 5200.
        VpnStatus.updateByteCount(1000, 500);
        VpnStatus.updateByteCount(3000, 700);
        assertEquals(before + 3700, traffic.getDeltaTraffic());
        // The START level already counts as an active VPN.
        assertTrue(VpnStatus.isVPNActive());
        assertNull("traffic left: no out-of-traffic screen", nextStartedActivity());
    }

    @Test
    public void spendsTheTrafficPastFiveMegabytesThroughDecreaseTrafficTask() throws Exception {
        String aid = DeviceUtils.getDeviceId(app);
        // Backend and local quota both start at 100000 KB, so the backend ends at 100000 minus the
        // spent KB.
        BackendServer.setTraffic(aid, 100000);
        traffic.setTrafficKB(100000);
        long before = traffic.getDeltaTraffic();
        start("VPN_GENERATE_CONFIG", ConnectionStatus.LEVEL_START);
        // 1 MB is below the 5 MB threshold, so no request is sent yet.
        VpnStatus.updateByteCount(1024 * 1024, 0);
        assertTrue("under 5 MB nothing is spent", BackendServer.received("/servers/traffic").isEmpty());
        Thread.sleep(150); // the spend check runs at most every 100 ms
        // Running a second of looper time, on top of the sleep, puts the next update past the
        // check's minimum interval.
        timeLoopsAfter(1000);
        // As a running total, 6 MB adds another 5 MB, which takes the unreported traffic past 5
        // MB.
        VpnStatus.updateByteCount(6 * 1024 * 1024, 0);

        waitFor("the spend", () -> !BackendServer.received("/servers/traffic").isEmpty());
        JsonObject spend = BackendServer.received("/servers/traffic").get(0);
        assertEquals("s", spend.get("type").getAsString());
        long spentKb = spend.get("traffic").getAsLong();
        // Everything unreported is spent in whole KB, with integer division dropping the
        // remainder: with before at 0, 6291456 / 1024 = 6144.
        assertEquals((before + 6 * 1024 * 1024) / 1024, spentKb);
        assertEquals(100000 - spentKb, BackendServer.getTraffic(aid));
        // After the spend, only a remainder under 1 KB may stay unreported.
        waitFor("the spent part to leave the unreported traffic", () -> traffic.getDeltaTraffic() < 1024);
    }

    @Test
    public void aFreeUserWithoutTrafficIsStoppedAndSentToNoTrafficActivity() throws Exception {
        try (ServerSocket server = localServer()) {
            // A real connection attempt to the local server, after which the app binds
            // StatusService as it does when OpenVPN is connected.
            de.blinkt.openvpn.OpenVpnManager.start(app, "client\nproto tcp\nremote 127.0.0.1 " + server.getLocalPort() + "\n");
            waitFor("connected", () -> !shadowOf(app).getBoundServiceConnections().isEmpty());
            controller = Robolectric.buildService(StatusService.class).create();
            // Zero KB left for a free user, so the next byte count exceeds the quota.
            traffic.setTrafficKB(0);
            VpnStatus.updateByteCount(2048, 1024);
            assertEquals(NoTrafficActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
            waitFor("stopped", () -> !VpnStatus.isVPNActive());
        }
    }
}
