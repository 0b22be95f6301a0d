package com.vm.shadowsocks.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.google.gson.JsonObject;
import com.vm.shadowsocks.ad.AdsTestSupport;
import com.vm.shadowsocks.db.ApiUrls;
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

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import util.android.task.TaskCallback;

/**
 * The daily check-in against the backend stand-in: the first call of a day stores the new traffic and the count,
 * the second only the count, and with the backend down the result is -1 and nothing changes.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
    private static final String AID = "checkin-test-device";

    private Application app;

    /** What HomeActivity's check-in callback is told. */
    private final List<String> calls = new ArrayList<>();
    private final TaskCallback callback = new TaskCallback() {
        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onResult(Object result) {
            calls.add("result:" + result);
        }
    };

    @Before
    public void setUp() throws Exception {
        AdsTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AID);
        BackendServer.start();
        ApiUrls.setHost(BackendServer.hostPort());
        BackendServer.setToday(LocalDate.of(2024, 6, 1));
        VipHelper.getInstance(app).setSubscribed(false);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
        AdsTestSupport.resetSingletons();
    }

    private int checkinNums() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("checkin_nums", 0);
    }

    private void checkin() throws Exception {
        calls.clear();
        CheckinUtil.CheckinTask task = CheckinUtil.start(app, callback);
        AdsTestSupport.finish(task);
    }

    @Test
    public void firstAndSecondCallOfADay() throws Exception {
        TrafficHelper traffic = TrafficHelper.getInstance(app);
        traffic.setTrafficKB(1024000);
        BackendServer.setTraffic(AID, 1024000);

        checkin();
        assertEquals("[start, result:200]", calls.toString());
        List<JsonObject> requests = BackendServer.received("/clients/checkin");
        assertEquals(1, requests.size());
        assertEquals(AID, requests.get(0).get("aid").getAsString());
        assertEquals(1024000 + 102400, BackendServer.getTraffic(AID));
        assertEquals(BackendServer.getTraffic(AID), traffic.getTraffic());
        assertEquals(1, checkinNums());

        // again the same day: already checked in, only the count is stored
        traffic.setTrafficKB(5000);
        checkin();
        assertEquals("[start, result:400]", calls.toString());
        assertEquals(5000, traffic.getTraffic());
        assertEquals(1, checkinNums());

        // the next day counts on
        BackendServer.setToday(LocalDate.of(2024, 6, 2));
        checkin();
        assertEquals("[start, result:200]", calls.toString());
        assertEquals(2, checkinNums());
        assertEquals(1024000 + 2 * 102400, traffic.getTraffic());
    }

    @Test
    public void backendDownGivesMinusOneAndChangesNothing() throws Exception {
        TrafficHelper traffic = TrafficHelper.getInstance(app);
        traffic.setTrafficKB(4321);
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        BackendServer.stop();
        ApiUrls.setHost("127.0.0.1:" + closedPort);

        checkin();
        assertEquals("[start, result:-1]", calls.toString());
        assertEquals(4321, traffic.getTraffic());
        assertEquals(0, checkinNums());
    }

    @Test
    public void backendErrorGivesMinusOne() throws Exception {
        BackendServer.failNext("/clients/checkin", 500, "{}");
        checkin();
        assertEquals("[start, result:-1]", calls.toString());
        assertEquals(0, checkinNums());
    }

    @Test
    public void dialogShowsTheStarsOfTheCountAndLeadsToVip() throws Exception {
        checkin();
        BackendServer.setToday(LocalDate.of(2024, 6, 2));
        checkin();
        BackendServer.setToday(LocalDate.of(2024, 6, 3));
        checkin();
        assertEquals(3, checkinNums());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        CheckinDialog dialog = new CheckinDialog(controller.get());
        dialog.show();
        assertTrue(dialog.dialog.isShowing());
        CheckinItem[] items = itemsOf(dialog);
        assertTrue(items.length >= 6);
        for (int i = 0; i < items.length; i++) {
            assertEquals("star " + i, i < 3, items[i].starView.isSelected());
            assertEquals(String.valueOf(i + 1), items[i].orderView.getText().toString());
        }
        assertEquals(View.VISIBLE, items[2].lightView.getVisibility());
        assertEquals("80", items[4].digitView.getText().toString());

        dialog.dialog.findViewById(com.pelbenor.free.R.id.positive).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(VipActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(dialog.dialog.isShowing());
        controller.pause().stop().destroy();
    }

    private static CheckinItem[] itemsOf(CheckinDialog dialog) throws Exception {
        java.lang.reflect.Field f = CheckinDialog.class.getDeclaredField("items");
        f.setAccessible(true);
        return (CheckinItem[]) f.get(dialog);
    }
}
