package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelbenor.free.R;
import com.pelbenor.free.report.ReportService;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipActivity;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import backend.BackendServer;
import de.greenrobot.event.EventBus;
import util.android.device.DeviceUtils;

/** Start: SplashActivity runs its steps (traffic fetch, IP check, report service) and opens Guide, Home or VIP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class SplashActivityTest {

    private Context context;
    private final ScreensTestSupport.EventRecorder recorder = new ScreensTestSupport.EventRecorder();

    @Before
    public void setUp() throws Exception {
        ScreensTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        ScreensTestSupport.startBackend();
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown() {
        // the IP check a splash started ends before the next test
        ScreensTestSupport.waitFor("ip check ended", () -> !PreferenceStore.getInstance(context).isIpInfoChecking());
        EventBus.getDefault().unregister(recorder);
        BackendServer.stop();
    }

    /** Runs the splash steps (one per 200 ms tick) until it opens its target; returns that intent. */
    private Intent runSteps(ActivityController<SplashActivity> controller) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (controller.get().isFinishing()) {
                break;
            }
        }
        assertTrue("splash finishes after step 10", controller.get().isFinishing());
        Intent intent;
        while ((intent = ScreensTestSupport.nextStartedActivity()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(HomeActivity.class.getName()) || name.equals(GuideActivity.class.getName())
                    || name.equals(VipActivity.class.getName())) {
                return intent;
            }
        }
        throw new AssertionError("splash opened no screen");
    }

    @Test
    public void firstOpenFetchesTrafficChecksIpAndOpensHome() {
        BackendServer.setIpCountry("127.0.0.1", "DE");
        String aid = DeviceUtils.getAndroidId(context);
        BackendServer.setTraffic(aid, 512000L);

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent target = runSteps(controller);

        assertEquals(HomeActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(-1, target.getIntExtra("msg_what", 0));
        assertEquals(1, PreferenceStore.getInstance(context).getInt2("first_open_count", 0));

        // step 5: traffic from /servers/traffic, then the traffic event
        ScreensTestSupport.waitFor("traffic fetched", () -> recorder.first(SplashActivity.TrafficUpdateEvent.class) != null);
        assertEquals(512000L, TrafficHelper.getInstance(context).getTraffic());
        // step 6: IP info from /servers/ipinfo, stored, then the IpInfoEvent
        ScreensTestSupport.waitFor("ip checked", () -> recorder.first(ForbiddenUtil.IpInfoEvent.class) != null);
        ForbiddenUtil.IpInfoEvent ipInfo = recorder.first(ForbiddenUtil.IpInfoEvent.class);
        assertEquals(200, ipInfo.statusCode);
        assertEquals("de", ipInfo.country);
        assertEquals("de", PreferenceStore.getInstance(context).getIpInfoCountry());
        assertEquals("127.0.0.1", PreferenceStore.getInstance(context).getIpInfoIp());
        assertFalse(PreferenceStore.getInstance(context).isIpInfoChecking());
        // step 7: the report service (every 6 h)
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(ReportService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void secondToFourthOpenOfAFreeUserShowsTheGuide() {
        PreferenceStore.getInstance(context).putInt("first_open_count", 1);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.root).getVisibility());
        Intent target = runSteps(controller);
        assertEquals(GuideActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(2, PreferenceStore.getInstance(context).getInt2("first_open_count", 0));

        PreferenceStore.getInstance(context).putInt("first_open_count", 4);
        target = runSteps(Robolectric.buildActivity(SplashActivity.class).setup());
        assertEquals(HomeActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void subscriberGoesHomeAndOutOfTrafficGoesToVip() {
        PreferenceStore.getInstance(context).putInt("first_open_count", 2);
        VipHelper.getInstance(context).setSubscribed(true);
        Intent target = runSteps(Robolectric.buildActivity(SplashActivity.class).setup());
        assertEquals(HomeActivity.class.getName(), target.getComponent().getClassName());
        VipHelper.getInstance(context).setSubscribed(false);

        Intent intent = new Intent(context, SplashActivity.class).putExtra("src", "NoTrafficActivity");
        target = runSteps(Robolectric.buildActivity(SplashActivity.class, intent).setup());
        assertEquals(VipActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("NoTrafficActivity", target.getStringExtra("src"));
    }

    @Test
    public void withoutNetworkTheSplashStillOpensHome() throws Exception {
        ScreensTestSupport.pointAtNothing();
        long trafficBefore = TrafficHelper.getInstance(context).getTraffic();

        Intent target = runSteps(Robolectric.buildActivity(SplashActivity.class).setup());
        assertEquals(HomeActivity.class.getName(), target.getComponent().getClassName());

        ScreensTestSupport.waitFor("ip check ended", () -> !PreferenceStore.getInstance(context).isIpInfoChecking());
        assertEquals(0, recorder.first(ForbiddenUtil.IpInfoEvent.class).statusCode);
        assertEquals("", PreferenceStore.getInstance(context).getIpInfoCountry());
        assertNull(recorder.first(SplashActivity.TrafficUpdateEvent.class));
        assertEquals(trafficBefore, TrafficHelper.getInstance(context).getTraffic());
    }
}
