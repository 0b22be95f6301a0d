/*
 * Robolectric tests of TrafficHelper and its tasks against the local backend. setUp fixes
 * ANDROID_ID to AID, the device the backend keys quota by. Stored traffic is in KB while
 * unreported traffic is in bytes, and the tests check how the fetch, the spend and the
 * rewarded-video sync convert between the two and update the stored values from each reply.
 * SplashActivity is stepped through its timer to show that the fetch and the spend happen there,
 * and NoTrafficActivity's dialog is followed into the VIP flow.
 */
package com.vm.shadowsocks.traffic;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.gson.JsonObject;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.ad.AdManager2;
import com.vm.shadowsocks.ui.SplashActivity;
import com.vm.shadowsocks.vip.VipHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import util.android.task.TaskCallback;

/**
 * The traffic quota against the backend stand-in: the fetch at start, the spend of the unreported bytes and the
 * rewarded +50 MB change the stored traffic as the backend answers; out of traffic leads to the VIP screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficQuotaTest {
    private static final String AID = "traffic-test-device";
    /**
     * Bytes per megabyte, for the byte-counted unreported traffic.
     */
    private static final long MB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private TrafficHelper traffic;

    @Before
    public void setUp() throws Exception {
        // Fixing ANDROID_ID makes the aid sent in requests equal AID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AID);
        startBackend();
        traffic = TrafficHelper.getInstance(app);
    }

    /** Runs SplashActivity's steps (one per 200 ms) through step 5, the traffic fetch or spend. */
    private void runSplash(BooleanSupplier done) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // 1300 ms of looper time covers steps at 200 ms each through step 5. The request itself
        // runs off the main thread, hence waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        waitFor("the splash's traffic step", done);
    }

    @Test
    public void fetchAtStartStoresTheBackendsTrafficAndClicks() {
        BackendServer.setTraffic(AID, 300000);
        // A non-empty reset date shows the fetch reply was stored.
        runSplash(() -> !traffic.getResetDate().isEmpty());
        List<JsonObject> requests = BackendServer.received("/servers/traffic");
        assertEquals(1, requests.size());
        // "c" marks a fetch; spends are sent as "s".
        assertEquals("c", requests.get(0).get("type").getAsString());
        assertEquals(AID, requests.get(0).get("aid").getAsString());
        // The backend counts KB, so 300000 KB is stored as 307200000 bytes remaining.
        assertEquals(300000L * 1024, traffic.getRemainingTraffic());
        assertEquals(15, traffic.getClickCount());
        assertEquals(LocalDate.now().toString(), traffic.getResetDate());
    }

    @Test
    public void spendReportsTheUnreportedBytesAndStoresWhatTheBackendAnswers() {
        VpnTestSupport.Events events = new VpnTestSupport.Events();
        traffic.setTrafficKB(1024000);
        traffic.addDeltaTraffic(6 * MB + 100);
        // Remaining is the stored KB in bytes minus the unreported bytes: 1048576000 - 6291556 =
        // 1042284444.
        assertEquals(1024000L * 1024 - (6 * MB + 100), traffic.getRemainingTraffic());

        // as Splash and StatusService run it, on the traffic pool
        TrafficHelper.getExecutor().execute(new DecreaseTrafficTask(app, traffic.getDeltaTraffic()));
        // The task posts TrafficUpdateEvent when it has handled the reply.
        waitFor("the traffic event", () -> events.first(SplashActivity.TrafficUpdateEvent.class) != null);
        JsonObject spend = BackendServer.received("/servers/traffic").get(0);
        assertEquals("s", spend.get("type").getAsString());
        // Only whole KB are spent: 6291556 bytes gives 6144 KB, and 100 bytes are left over.
        assertEquals(6 * 1024, spend.get("traffic").getAsLong());
        assertEquals(1024000 - 6 * 1024, BackendServer.getTraffic(AID));
        // Local traffic is replaced by the backend's answer, not reduced on the device.
        assertEquals(BackendServer.getTraffic(AID), traffic.getTraffic());
        assertEquals("the part under 1 KB stays for the next report", 100, traffic.getDeltaTraffic());
    }

    @Test
    public void spendFromSplashWhenFiveMegabytesAreUnreported() {
        traffic.addDeltaTraffic(5 * MB);
        // Exactly 5 MB unreported is enough for Splash to spend: 5242880 bytes is 5120 KB off the
        // backend's starting 1024000.
        runSplash(() -> traffic.getTraffic() == 1024000 - 5 * 1024);
        assertEquals(1024000 - 5 * 1024, BackendServer.getTraffic(AID));
        assertEquals(0, traffic.getDeltaTraffic());
    }

    @Test
    public void aReplyWithoutFieldsKeepsTheStoredValuesAndAFailedOneTheUnreportedBytes() {
        traffic.setTrafficKB(700000);
        traffic.setClickCount(9);
        traffic.addDeltaTraffic(2048);
        // The next /servers/traffic request gets a 200 whose body has no traffic or click fields.
        BackendServer.failNext("/servers/traffic", 200, "{\"code\":200}");
        // run() executes the task on the test thread, so its effects can be checked right after.
        new DecreaseTrafficTask(app, traffic.getDeltaTraffic()).run();
        assertEquals(700000, traffic.getTraffic());
        assertEquals(9, traffic.getClickCount());
        // The 200 still clears the 2048 reported bytes.
        assertEquals(0, traffic.getDeltaTraffic());

        traffic.addDeltaTraffic(6 * MB);
        BackendServer.failNext("/servers/traffic", 500, "{}");
        new DecreaseTrafficTask(app, traffic.getDeltaTraffic()).run();
        assertEquals(700000, traffic.getTraffic());
        // After a 500, the unreported bytes are kept for a later report and the stored traffic is
        // unchanged.
        assertEquals(6 * MB, traffic.getDeltaTraffic());
    }

    /** TrafficSyncTask as VipActivity runs it after a rewarded video; true when it told its callback. */
    private boolean syncAfterVideo(RewardItem reward) throws Exception {
        // TrafficSyncTask reads this reward item; null stands for no reward earned.
        AdManager2.getInstance(app).rewardedVideo.rewardItem = reward;
        // One-element array so the anonymous callback can set it.
        boolean[] completed = {false};
        TrafficSyncTask task = new TrafficSyncTask(app, new TaskCallback() {
            @Override
            public void onComplete() {
                completed[0] = true;
            }
        });
        // get waits up to 30 seconds for the background work; idle then runs what the task posted
        // to the main looper, including the callback.
        task.execute().get(30, TimeUnit.SECONDS);
        idle();
        return completed[0];
    }

    @Test
    public void rewardedVideoAddsFiftyMegabytesAndTheBackendAgrees() throws Exception {
        JSONObject fetched = traffic.fetchTraffic(); // an earlier fetch of today
        traffic.setTrafficKB(traffic.parseTraffic(fetched));
        traffic.setClickCount(traffic.parseClicks(fetched));
        traffic.setResetDate(traffic.parseReset(fetched));
        long before = traffic.getTraffic();
        // Even an empty RewardItem counts as a reward.
        assertTrue(syncAfterVideo(new RewardItem() {
        }));
        // 51200 KB is 50 MB, and the reward uses one click, taking 15 to 14.
        assertEquals(before + 51200, traffic.getTraffic());
        assertEquals(14, traffic.getClickCount());

        // the next fetch sends the used click, and the backend answers the same
        JSONObject next = traffic.fetchTraffic();
        assertEquals(traffic.getTraffic(), traffic.parseTraffic(next));
        assertEquals(traffic.getClickCount(), traffic.parseClicks(next));
    }

    @Test
    public void noRewardNoTraffic() throws Exception {
        traffic.setTrafficKB(500000);
        // With no reward the callback still runs, but traffic and clicks are left as they were.
        assertTrue(syncAfterVideo(null));
        assertEquals(500000, traffic.getTraffic());
        assertEquals(15, traffic.getClickCount());
    }

    @Test
    public void outOfTrafficLeadsToTheVipScreenThroughSplash() {
        // The dialog is shown as soon as the activity is set up.
        NoTrafficActivity activity = Robolectric.buildActivity(NoTrafficActivity.class).setup().get();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.findViewById(R.id.purchase_button).performClick();
        Intent next = nextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("NoTrafficActivity", next.getStringExtra("src"));
        // lastMessage holds the message handed to the VIP flow.
        assertEquals("dataout", VipHelper.lastMessage);
        // idle runs the dismissal posted after the click.
        idle();
        assertTrue("closing the dialog finishes the activity", activity.isFinishing());
    }
}
