/*
 * Runs CheckinUtil against the local backend with a fixed Android ID and a backend day that can be
 * set, then checks three things: the traffic TrafficHelper stores, the checkin_nums preference and
 * the result code given to the callback. setUp must run first, because it writes the ID the
 * backend keys traffic by and starts the backend. The checkin helper blocks on the returned future
 * and then idles, so the callback order and stored values can be asserted right after it returns.
 * The dialog test reads CheckinDialog's private items by reflection to tie each day's shown amount
 * to the traffic added.
 */
package com.vm.shadowsocks.checkin;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.pelbenor.free.R;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import util.android.task.TaskCallback;

/**
 * The daily check-in against the backend stand-in: the first call of a day stores the new traffic and the count,
 * the second only the count; with the backend down the result is -1 and nothing changes. The dialog's stars.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
    private static final String AID = "checkin-test-device";

    private final Application app = RuntimeEnvironment.getApplication();
    private TrafficHelper traffic;

    @Before
    public void setUp() throws Exception {
        // The backend keys traffic and check-ins by this ANDROID_ID, so the request's aid field
        // and BackendServer.getTraffic(AID) refer to the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AID);
        startBackend();
        BackendServer.setToday(LocalDate.of(2024, 6, 1));
        traffic = TrafficHelper.getInstance(app);
    }

    private int checkinNums() {
        // A missing preference reads as 0, which is the count for a device that has never checked
        // in.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("checkin_nums", 0);
    }

    /** Checks in as HomeActivity does; returns what its callback is told. */
    private String checkin() throws Exception {
        List<String> calls = new ArrayList<>();
        CheckinUtil.start(app, new TaskCallback() {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onResult(Object result) {
                calls.add("result:" + result);
            }
        }).get(30, TimeUnit.SECONDS);
        idle();
        return calls.toString();
    }

    @Test
    public void firstAndSecondCallOfADay() throws Exception {
        traffic.setTrafficKB(1024000);
        BackendServer.setTraffic(AID, 1024000);
        assertEquals("[start, result:200]", checkin());
        assertEquals(AID, BackendServer.received("/clients/checkin").get(0).get("aid").getAsString());
        // 51200 is the day's bonus of 50 MB counted in KB (50 × 1024), so 1024000 becomes 1075200.
        assertEquals(1024000 + 51200, BackendServer.getTraffic(AID));
        assertEquals(BackendServer.getTraffic(AID), traffic.getTraffic());
        assertEquals(1, checkinNums());

        // again the same day: already checked in, only the count is stored
        traffic.setTrafficKB(5000);
        // 400 marks a repeat on the same day; the 5000 set just above survives, so no traffic was
        // written.
        assertEquals("[start, result:400]", checkin());
        assertEquals(5000, traffic.getTraffic());
        assertEquals(1, checkinNums());

        BackendServer.setToday(LocalDate.of(2024, 6, 2));
        assertEquals("[start, result:200]", checkin());
        assertEquals(2, checkinNums());
        // The local value was 5000, but the result is the backend's 1075200 plus another 51200,
        // giving 1126400. The stored traffic is therefore replaced by the backend total, not added
        // to the local value.
        assertEquals(1024000 + 2 * 51200, traffic.getTraffic());
    }

    @Test
    public void backendDownGivesMinusOneAndChangesNothing() throws Exception {
        traffic.setTrafficKB(4321);
        pointAtNothing();
        // The failed request still calls onStart, and then delivers -1 as the result.
        assertEquals("[start, result:-1]", checkin());
        assertEquals(4321, traffic.getTraffic());
        assertEquals(0, checkinNums());
    }

    /** Each day's check-in adds the amount (MB) the dialog shows under that day: 80 on days 5 and 6, 50 on the others. */
    @Test
    public void dialogShowsEachDaysAmountTheStarsOfTheCountAndLeadsToVip() throws Exception {
        CheckinDialog dialog = new CheckinDialog(Robolectric.buildActivity(Activity.class).setup().get());
        Field field = CheckinDialog.class.getDeclaredField("items");
        field.setAccessible(true);
        CheckinItem[] items = (CheckinItem[]) field.get(dialog);
        assertEquals(7, items.length);
        BackendServer.setTraffic(AID, 1024000);
        for (int day = 1; day <= 5; day++) {
            long before = BackendServer.getTraffic(AID);
            BackendServer.setToday(LocalDate.of(2024, 6, day));
            checkin();
            // Each shown amount is in MB while traffic is in KB, hence the × 1024. Day 5 shows 80,
            // so that check-in adds 81920.
            assertEquals("day " + day, Long.parseLong(items[day - 1].digitView.getText().toString()) * 1024,
                    traffic.getTraffic() - before);
        }
        assertEquals("80", items[5].digitView.getText().toString());
        assertEquals("50", items[6].digitView.getText().toString());

        dialog.show();
        // Five check-ins were made, so stars 0 to 4 are selected and stars 5 and 6 are not.
        for (int i = 0; i < items.length; i++) {
            assertEquals("star " + i, i < 5, items[i].starView.isSelected());
        }
        assertEquals(View.VISIBLE, items[4].lightView.getVisibility());

        // The positive button must both open VipActivity and dismiss the dialog.
        dialog.dialog.findViewById(R.id.positive).performClick();
        assertEquals(VipActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.dialog.isShowing());
    }
}
