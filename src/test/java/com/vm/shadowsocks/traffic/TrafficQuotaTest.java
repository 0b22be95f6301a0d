package com.vm.shadowsocks.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.reward.RewardItem;
import com.vm.shadowsocks.ad.AdManager2;
import com.vm.shadowsocks.ad.AdsTestSupport;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.ui.SplashActivity;
import com.vm.shadowsocks.vip.VipHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import de.greenrobot.event.EventBus;
import util.android.task.TaskCallback;

/**
 * The traffic quota against the backend stand-in: the fetch at start, the spend of the unreported bytes and the
 * rewarded +50 MB change the stored traffic as the backend answers; out of traffic leads to the VIP screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficQuotaTest {
    private static final String AID = "traffic-test-device";
    private static final long MB = 1024 * 1024;

    private Application app;
    private TrafficHelper traffic;

    /** Receives the traffic event (EventBus calls public methods of public classes only). */
    public static class TrafficEvents {
        public final List<Object> events = new ArrayList<>();

        public void onEvent(SplashActivity.TrafficUpdateEvent e) {
            synchronized (events) {
                events.add(e);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        AdsTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AID);
        BackendServer.start();
        ApiUrls.setHost(BackendServer.hostPort());
        VipHelper.getInstance(app).setSubscribed(false);
        traffic = TrafficHelper.getInstance(app);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
        AdsTestSupport.resetSingletons();
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void fetchAtStartStoresTheBackendsTrafficAndClicks() throws Exception {
        BackendServer.setTraffic(AID, 300000);
        assertEquals(1024000, traffic.getTraffic());
        assertEquals(15, traffic.getClickCount());

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // the splash runs one step every 200 ms; step 5 fetches the traffic (nothing unreported, not connected)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        waitFor("the fetched traffic to be stored", () -> !traffic.getResetDate().isEmpty());
        splash.pause().stop().destroy();

        List<com.google.gson.JsonObject> requests = BackendServer.received("/servers/traffic");
        assertEquals(1, requests.size());
        assertEquals("c", requests.get(0).get("type").getAsString());
        assertEquals(AID, requests.get(0).get("aid").getAsString());
        assertEquals(300000, traffic.getTraffic());
        assertEquals(15, traffic.getClickCount());
        assertEquals(LocalDate.now().toString(), traffic.getResetDate());
        assertEquals(300000L * 1024, traffic.getTrafficKB());
        assertEquals(300000L * 1024, traffic.getRemainingTraffic());
    }

    @Test
    public void spendReportsTheUnreportedBytesAndStoresWhatTheBackendAnswers() throws Exception {
        TrafficEvents subscriber = new TrafficEvents();
        EventBus.getDefault().register(subscriber);
        try {
            traffic.setTrafficKB(1024000);
            traffic.addDeltaTraffic(6 * MB + 100);
            assertEquals(1024000L * 1024 - (6 * MB + 100), traffic.getRemainingTraffic());

            // as Splash and StatusService run it, on the traffic pool
            TrafficHelper.getExecutor().execute(new DecreaseTrafficTask(app, traffic.getDeltaTraffic()));
            waitFor("the spend to be stored", () -> traffic.getDeltaTraffic() != 6 * MB + 100);

            List<com.google.gson.JsonObject> requests = BackendServer.received("/servers/traffic");
            assertEquals(1, requests.size());
            assertEquals("s", requests.get(0).get("type").getAsString());
            assertEquals(6 * 1024, requests.get(0).get("traffic").getAsLong());

            long backendKb = BackendServer.getTraffic(AID);
            assertEquals(1024000 - 6 * 1024, backendKb);
            waitFor("the stored traffic", () -> traffic.getTraffic() == backendKb);
            assertEquals(15, traffic.getClickCount());
            // what was reported is taken off; the part under 1 KB stays for the next report
            assertEquals(100, traffic.getDeltaTraffic());
            waitFor("the traffic event", () -> {
                synchronized (subscriber.events) {
                    return subscriber.events.size() == 1;
                }
            });
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    @Test
    public void spendFromSplashWhenFiveMegabytesAreUnreported() throws Exception {
        traffic.addDeltaTraffic(5 * MB);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        waitFor("the spend to be reported", () -> traffic.getDeltaTraffic() == 0);
        splash.pause().stop().destroy();

        assertEquals(1024000 - 5 * 1024, BackendServer.getTraffic(AID));
        waitFor("the stored traffic", () -> traffic.getTraffic() == 1024000 - 5 * 1024);
    }

    @Test
    public void aReplyWithoutTrafficOrClicksKeepsTheStoredValues() throws Exception {
        traffic.setTrafficKB(700000);
        traffic.setClickCount(9);
        traffic.addDeltaTraffic(2048);
        BackendServer.failNext("/servers/traffic", 200, "{\"code\":200}");

        new DecreaseTrafficTask(app, traffic.getDeltaTraffic()).run();

        assertEquals(700000, traffic.getTraffic());
        assertEquals(9, traffic.getClickCount());
        assertEquals(0, traffic.getDeltaTraffic());
    }

    @Test
    public void aFailedSpendKeepsTheUnreportedBytes() throws Exception {
        traffic.setTrafficKB(700000);
        traffic.addDeltaTraffic(6 * MB);
        BackendServer.failNext("/servers/traffic", 500, "{}");

        new DecreaseTrafficTask(app, traffic.getDeltaTraffic()).run();

        assertEquals(700000, traffic.getTraffic());
        assertEquals(6 * MB, traffic.getDeltaTraffic());
    }

    @Test
    public void rewardedVideoAddsFiftyMegabytesAndTheBackendAgrees() throws Exception {
        // state of an earlier fetch of today
        JSONObject fetched = traffic.fetchTraffic();
        assertNotNull(fetched);
        traffic.setTrafficKB(traffic.parseTraffic(fetched));
        traffic.setClickCount(traffic.parseClicks(fetched));
        traffic.setResetDate(traffic.parseReset(fetched));
        long before = traffic.getTraffic();
        assertEquals(15, traffic.getClickCount());

        // the video was watched to the end: the ad SDK gave a reward item
        AdManager2.getInstance(app).rewardedVideo.rewardItem = new RewardItem() {
        };
        final boolean[] completed = {false};
        TrafficSyncTask task = new TrafficSyncTask(app, new TaskCallback() {
            @Override
            public void onComplete() {
                completed[0] = true;
            }
        });
        task.execute();
        AdsTestSupport.finish(task);

        assertTrue(completed[0]);
        assertEquals(before + 51200, traffic.getTraffic());
        assertEquals(14, traffic.getClickCount());

        // the next fetch sends the used click, and the backend answers the same traffic
        JSONObject next = traffic.fetchTraffic();
        assertEquals(traffic.getTraffic(), traffic.parseTraffic(next));
        assertEquals(traffic.getClickCount(), traffic.parseClicks(next));
        assertEquals(before + 51200, BackendServer.getTraffic(AID));
    }

    @Test
    public void noRewardNoTraffic() throws Exception {
        traffic.setTrafficKB(500000);
        traffic.setClickCount(15);
        AdManager2.getInstance(app).rewardedVideo.rewardItem = null;
        final boolean[] completed = {false};
        TrafficSyncTask task = new TrafficSyncTask(app, new TaskCallback() {
            @Override
            public void onComplete() {
                completed[0] = true;
            }
        });
        task.execute();
        AdsTestSupport.finish(task);

        assertTrue(completed[0]);
        assertEquals(500000, traffic.getTraffic());
        assertEquals(15, traffic.getClickCount());
    }

    @Test
    public void outOfTrafficLeadsToTheVipScreenThroughSplash() {
        traffic.setTrafficKB(1);
        traffic.addDeltaTraffic(4096);
        assertTrue(traffic.getRemainingTraffic() <= 0);

        ActivityController<NoTrafficActivity> controller = Robolectric.buildActivity(NoTrafficActivity.class).setup();
        NoTrafficActivity activity = controller.get();
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("the no-traffic dialog is shown", shown);
        assertTrue(shown.isShowing());

        shown.findViewById(com.pelbenor.free.R.id.purchase_button).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("NoTrafficActivity", next.getStringExtra("src"));
        assertEquals("dataout", VipHelper.lastMessage);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("closing the dialog finishes the activity", activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void noTrafficDialogKeyListenerGetsThePositiveButton() {
        ActivityController<android.app.Activity> controller = Robolectric.buildActivity(android.app.Activity.class).setup();
        NoTrafficDialog dialog = new NoTrafficDialog(controller.get());
        final List<Integer> keys = new ArrayList<>();
        dialog.setKeyListener((d, which, e) -> {
            keys.add(which);
            return false;
        });
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.positiveButton.performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) keys.get(0));
        dialog.dismiss();
        assertFalse(dialog.isShowing());
        controller.pause().stop().destroy();
    }
}
