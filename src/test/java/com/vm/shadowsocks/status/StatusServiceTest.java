package com.vm.shadowsocks.status;

import static com.vm.shadowsocks.VpnTestSupport.localServer;
import static com.vm.shadowsocks.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelbenor.free.status.StatusService;
import com.vm.shadowsocks.App;
import com.google.gson.JsonObject;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.db.ApiUrls;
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
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import backend.BackendServer;
import util.android.device.DeviceUtils;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.f;
import de.greenrobot.event.EventBus;

/**
 * StatusService (bound by App while OpenVPN is connected): the 1 s TimeLoopEvent while connected, the engine's
 * byte counts added to the unreported traffic, and a free user without traffic left stopped and sent to
 * NoTrafficActivity. The engine's reports are sent to VpnStatus as the engine would send them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class StatusServiceTest {

    /** An EventBus subscriber counting the TimeLoopEvents. */
    public static class TimeLoopCounter {
        public final List<Long> times = new ArrayList<>();

        public void onEventMainThread(LocalVpnService.TimeLoopEvent event) {
            times.add(event.connectedTime);
        }
    }

    private App app;
    private final TimeLoopCounter counter = new TimeLoopCounter();
    private ServiceController<StatusService> controller;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        BackendServer.start();
        ApiUrls.setHost(BackendServer.hostPort());
        PreferenceStore.getInstance(app).setVpnProtocol(1);
        EventBus.getDefault().register(counter);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(counter);
        if (controller != null) {
            controller.destroy();
        }
        de.blinkt.openvpn.a_2.b(app);
        waitFor(() -> !VpnStatus.isVPNActive(), 2000);
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        app.onTerminate();
        BackendServer.stop();
    }

    private static void engineReports(String state, String message, ConnectionStatus level) {
        VpnStatus.updateStateString(state, message, 0, level);
    }

    private static void runMainLooperFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void postsATimeLoopEventEachSecondWhileConnected() {
        engineReports("CONNECTED", "SUCCESS,1,127.0.0.1,1194,tcp[AF_INET]:1194,x", ConnectionStatus.LEVEL_CONNECTED);
        controller = Robolectric.buildService(StatusService.class).create();

        runMainLooperFor(3050);
        int afterThreeSeconds = counter.times.size();
        assertTrue("about one event a second, got " + afterThreeSeconds, afterThreeSeconds >= 3 && afterThreeSeconds <= 5);

        engineReports("NOPROCESS", "No process running.", ConnectionStatus.LEVEL_NOTCONNECTED);
        runMainLooperFor(3000);
        assertEquals("the loop stops when disconnected", afterThreeSeconds, counter.times.size());
    }

    @Test
    public void noTimeLoopInShadowsocksMode() {
        PreferenceStore.getInstance(app).setVpnProtocol(0);
        engineReports("CONNECTED", "SUCCESS,1,127.0.0.1,1194,tcp[AF_INET]:1194,x", ConnectionStatus.LEVEL_CONNECTED);
        controller = Robolectric.buildService(StatusService.class).create();

        runMainLooperFor(3000);
        assertTrue(counter.times.isEmpty());
    }

    @Test
    public void byteCountsAddToTheUnreportedTraffic() {
        TrafficHelper traffic = TrafficHelper.getInstance(app);
        traffic.setTrafficKB(100 * 1024 * 1024L);
        long before = traffic.getDeltaTraffic();
        engineReports("VPN_GENERATE_CONFIG", "", ConnectionStatus.LEVEL_START);
        controller = Robolectric.buildService(StatusService.class).create();

        VpnStatus.updateByteCount(1000, 500);
        VpnStatus.updateByteCount(3000, 700);
        assertEquals(before + 3700, traffic.getDeltaTraffic());
        assertTrue(VpnStatus.isVPNActive());
        assertTrue("traffic left: no out-of-traffic screen", shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void spendsTheTrafficPastFiveMegabytesThroughDecreaseTrafficTask() throws Exception {
        String aid = DeviceUtils.getDeviceId(app);
        BackendServer.setTraffic(aid, 100000);
        TrafficHelper traffic = TrafficHelper.getInstance(app);
        traffic.setTrafficKB(100000);
        long before = traffic.getDeltaTraffic();
        engineReports("VPN_GENERATE_CONFIG", "", ConnectionStatus.LEVEL_START);
        controller = Robolectric.buildService(StatusService.class).create();

        VpnStatus.updateByteCount(1024 * 1024, 0);
        assertTrue("under 5 MB nothing is spent", BackendServer.received("/servers/traffic").isEmpty());
        // the engine reports every second or so; the spend check runs at most every 100 ms
        Thread.sleep(150);
        runMainLooperFor(1000);
        VpnStatus.updateByteCount(6 * 1024 * 1024, 0);

        assertTrue(waitFor(() -> !BackendServer.received("/servers/traffic").isEmpty(), 10000));
        JsonObject spend = BackendServer.received("/servers/traffic").get(0);
        assertEquals("s", spend.get("type").getAsString());
        long spentKb = spend.get("traffic").getAsLong();
        assertEquals((before + 6 * 1024 * 1024) / 1024, spentKb);
        assertEquals(100000 - spentKb, BackendServer.getTraffic(aid));
        assertTrue("the spent traffic leaves the unreported traffic",
                waitFor(() -> traffic.getDeltaTraffic() < 1024, 10000));
    }

    @Test
    public void aFreeUserWithoutTrafficIsStoppedAndSentToNoTrafficActivity() throws Exception {
        try (ServerSocket server = localServer()) {
            de.blinkt.openvpn.a_2.a(app, "client\nproto tcp\nremote 127.0.0.1 " + server.getLocalPort() + "\n");
            assertTrue(waitFor(() -> !shadowOf(app).getBoundServiceConnections().isEmpty(), 5000));
            controller = Robolectric.buildService(StatusService.class).create();
            TrafficHelper.getInstance(app).setTrafficKB(0);

            VpnStatus.updateByteCount(2048, 1024);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(NoTrafficActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(waitFor(() -> !VpnStatus.isVPNActive(), 5000));
        }
    }

    @Test
    public void theBinderGivesTheLastConnectedProfile() throws Exception {
        VpnStatus.setConnectedVPNProfile("profile-uuid");
        controller = Robolectric.buildService(StatusService.class).create();
        f status = (f) controller.get().onBind(new Intent(app, StatusService.class));
        assertEquals("profile-uuid", status.a());
        status.a("profile-uuid", 2, "secret");
        assertFalse(status.asBinder() == null);
    }
}
