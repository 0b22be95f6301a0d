/*
 * Runs SplashActivity against a local test backend and checks which screen it opens and what its
 * background steps leave behind. runSplash() advances the main looper in 200 ms slices, up to 40
 * of them, until the splash finishes. It then reads started activities until it finds Home, Guide
 * or VIP. The first test traces the traffic fetch, the IP lookup and the report service start. The
 * others vary the stored open count, the subscription, the "src" extra and network reach to select
 * each target.
 */
package com.vm.shadowsocks.ui;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelbenor.free.report.ReportService;
import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipActivity;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import backend.BackendServer;
import util.android.device.DeviceUtils;

/** Start: SplashActivity runs its steps (traffic fetch, IP check, report service) and opens Guide, Home or VIP. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = PreferenceStore.getInstance(context);
    /**
     * Captures EventBus events so the tests can wait for TrafficUpdateEvent and IpInfoEvent.
     */
    private final VpnTestSupport.Events events = new VpnTestSupport.Events();

    @Before
    public void setUp() throws Exception {
        // Serves the traffic and IP requests; the no-network test points the app away from it.
        startBackend();
    }

    /** Runs the splash's steps (one per 200 ms tick) until it opens its target; returns that intent. */
    private Intent runSplash(Intent intent) {
        // setup() runs create, start and resume; after that the steps advance only as the looper's
        // clock is moved.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Forty slices of 200 ms give the splash 8 seconds; the loop stops as soon as it is
        // finishing.
        for (int i = 0; i < 40 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue("splash finishes after step 10", splash.isFinishing());
        Intent next;
        // Other activities may be started before the target, so intents are read until one names a
        // known target; running out yields null and ends in the error below.
        while ((next = nextStartedActivity()) != null) {
            if (next.getComponent() != null && Arrays.asList(HomeActivity.class.getName(), GuideActivity.class.getName(),
                    VipActivity.class.getName()).contains(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("splash opened no screen");
    }

    /**
     * Runs the splash with no intent and returns only the class name it opened.
     */
    private String target() {
        return runSplash(null).getComponent().getClassName();
    }

    @Test
    public void firstOpenFetchesTrafficChecksIpAndOpensHome() {
        BackendServer.setIpCountry("127.0.0.1", "DE");
        // Traffic is keyed by this device's Android id, so the splash's request finds the 512000
        // set here.
        BackendServer.setTraffic(DeviceUtils.getAndroidId(context), 512000L);
        Intent home = runSplash(null);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The 0 default of getIntExtra would show a missing extra, so -1 proves Home got msg_what.
        assertEquals(-1, home.getIntExtra("msg_what", 0));
        // The first open raises the counter from 0 to 1.
        assertEquals(1, store.getInt("first_open_count", 0));

        // step 5: the traffic from /servers/traffic, then the traffic event
        waitFor("traffic fetched", () -> events.first(SplashActivity.TrafficUpdateEvent.class) != null);
        assertEquals(512000L, TrafficHelper.getInstance(context).getTraffic());
        // step 6: the IP info from /servers/ipinfo, stored, then the IpInfoEvent
        waitFor("ip checked", () -> events.first(ForbiddenUtil.IpInfoEvent.class) != null);
        assertEquals("de", events.first(ForbiddenUtil.IpInfoEvent.class).country);
        assertEquals("de", store.getIpInfoCountry());
        // step 7: the report service (every 6 h)
        assertEquals(ReportService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void secondToFourthOpenOfAFreeUserShowsTheGuide() {
        // From a count of 1 the splash raises it to 2 and shows the guide; from 4 it opens Home
        // instead.
        store.putInt("first_open_count", 1);
        assertEquals(GuideActivity.class.getName(), target());
        assertEquals(2, store.getInt("first_open_count", 0));
        store.putInt("first_open_count", 4);
        assertEquals(HomeActivity.class.getName(), target());
    }

    @Test
    public void subscriberGoesHomeAndOutOfTrafficGoesToVip() {
        // A count of 2 would send a free user to the guide, so Home here comes from the
        // subscription.
        store.putInt("first_open_count", 2);
        VipHelper.getInstance(context).setSubscribed(true);
        assertEquals(HomeActivity.class.getName(), target());
        VipHelper.getInstance(context).setSubscribed(false);

        // The src extra from the no-traffic screen routes to VIP, and the VIP intent carries the
        // same extra.
        Intent vip = runSplash(new Intent(context, SplashActivity.class).putExtra("src", "NoTrafficActivity"));
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("NoTrafficActivity", vip.getStringExtra("src"));
    }

    @Test
    public void withoutNetworkTheSplashStillOpensHome() {
        // With the backend unreachable the target must still be Home.
        pointAtNothing();
        long trafficBefore = TrafficHelper.getInstance(context).getTraffic();
        assertEquals(HomeActivity.class.getName(), target());
        // Once the IP check ends it has posted status 0 and stored an empty country, while no
        // traffic event came and the stored traffic is unchanged.
        waitFor("ip check ended", () -> !store.isIpInfoChecking());
        assertEquals(0, events.first(ForbiddenUtil.IpInfoEvent.class).statusCode);
        assertEquals("", store.getIpInfoCountry());
        assertNull(events.first(SplashActivity.TrafficUpdateEvent.class));
        assertEquals(trafficBefore, TrafficHelper.getInstance(context).getTraffic());
    }
}
