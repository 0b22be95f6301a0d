/*
 * Tests the drawer of HomeActivity: the header title and neck view, the menu's item names, and the
 * screen each item starts. RecyclerView rows are read only after menu() measures and lays out the
 * list at a fixed size, and settleDrawer steps the drawer's slide by hand. Screen starts are
 * matched against the intents Robolectric records, which forgetStarted and assertStarted drain.
 * Further tests cover check-in from the menu, Pro events on the EventBus, and the feedback email.
 */
package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.speed.DiagnosisActivity;
import com.vm.shadowsocks.ui.allow.DisallowedActivity;
import com.vm.shadowsocks.vip.AdvertisingIdProvider;
import com.vm.shadowsocks.vip.VipActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The drawer of the Home screen: its header and menu, what each item opens, and the VIP events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class HomeDrawerTest extends HomeTestBase {

    /**
     * Measuring and laying out at a fixed 480 by 2000 px makes the list bind its rows, so
     * getChildCount and getChildAt see them.
     */
    private RecyclerView menu() {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Names come in row order, so the printed list reads like "[Daily check-in, Settings,
     * Diagnosis, Block list, About]".
     */
    private List<String> menuNames() {
        RecyclerView list = menu();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /**
     * Each row's shown text is compared with the resource string; the first match is clicked, the
     * looper is run and the method returns.
     */
    private void clickItem(int titleRes) {
        RecyclerView list = menu();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (context.getString(titleRes).equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        // No row carries the title, so the test fails and names the missing item.
        throw new AssertionError("no menu item " + context.getString(titleRes));
    }

    /** Runs the drawer's slide animation (the frames Robolectric does not draw). */
    private void settleDrawer() {
        // 60 steps of 20 ms move the looper 1.2 s ahead, and computeScroll after each step moves
        // the drawer's scroller forward.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer().computeScroll();
        }
    }

    private DrawerLayout drawer() {
        return (DrawerLayout) home.findViewById(R.id.drawerLayout);
    }

    @Test
    public void theMenuOpensItsScreens() {
        openHome();
        assertEquals(context.getString(R.string.app_name), text(R.id.title));
        assertEquals(View.VISIBLE, home.findViewById(R.id.neck).getVisibility());
        // A free user's menu has five items, with check-in first.
        assertEquals("[Daily check-in, Settings, Diagnosis, Block list, About]", menuNames().toString());

        // the toolbar's menu button opens the drawer
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // The toolbar's navigation button is an ImageButton child; each such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settleDrawer();
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
        // Starts recorded so far are cleared, so assertStarted below sees only the starts caused
        // by the menu.
        forgetStarted();

        clickItem(R.string.home_activity_menu_speedtest);
        assertStarted(DiagnosisActivity.class);
        clickItem(R.string.setting_disallowed_list);
        assertStarted(DisallowedActivity.class);
        clickItem(R.string.home_activity_menu_about);
        assertStarted(AboutActivity.class);
        // The header's neck view opens VipActivity with the extra src set to HomeActivity.
        home.findViewById(R.id.neck).performClick();
        assertEquals("HomeActivity", assertStarted(VipActivity.class).getStringExtra("src"));

        // Settings is started for a result; its OK refreshes the country text
        clickItem(R.string.home_activity_menu_setting);
        // Settings is read with getNextStartedActivityForResult instead of assertStarted, because
        // receiveResult needs this exact intent to deliver the OK.
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        // After the OK the country text reads the first dropdown option.
        assertEquals(context.getString(R.string.home_dropdown_option_1), text(R.id.country_text));
        // each item closes the drawer
        settleDrawer();
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void checkInFromTheMenuShowsTheDialogOrAFailureToast() throws Exception {
        openHome();
        // the start-up check-in of a free user already showed the dialog (first of the day)
        Dialog first = latestDialog();

        clickItem(R.string.home_activity_menu_checkin);
        // ShadowDialogs.latest returns null instead of failing, so waitFor can poll until a new
        // dialog replaces the first one.
        waitFor("second check-in dialog", () -> ShadowDialogs.latest() != first);
        assertNotSame(first, latestDialog());
        assertTrue(latestDialog().isShowing());

        // After pointAtNothing the next check-in is expected to fail and show the checkin_fail
        // toast.
        ScreensTestSupport.pointAtNothing();
        clickItem(R.string.home_activity_menu_checkin);
        waitFor("failure toast", () -> context.getString(R.string.checkin_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void vipEventsTurnTheDrawerToProAndDropOnlyTheCheckIn() {
        openHome();
        // what VipActivity posts after a restore, twice (e.g. a purchase result follows)
        EventBus.getDefault().post(new AdvertisingIdProvider.RestoreEvent(1));
        // The second identical event must not remove another item; four items remain, not three.
        EventBus.getDefault().post(new AdvertisingIdProvider.RestoreEvent(1));
        idle();

        assertEquals(context.getString(R.string.app_name_pro), text(R.id.title));
        assertEquals(View.GONE, home.findViewById(R.id.neck).getVisibility());
        assertEquals("[Settings, Diagnosis, Block list, About]", menuNames().toString());
        assertEquals(View.GONE, home.findViewById(R.id.rewarded).getVisibility());
    }

    @Test
    public void feedbackWritesAnEmailWithTheDeviceSummary() {
        openHome();
        forgetStarted();
        // sendFeedback is static and takes the activity; the SENDTO intent it starts is read from
        // the recorded starts.
        HomeActivityDrawerView.sendFeedback(home);
        Intent mail = ScreensTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + context.getString(R.string.pelbenor_dev_gmail_com), mail.getDataString());
        assertEquals("Feedback on Top VPN", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body holds the device summary, which varies, so the test asserts only that it is not
        // empty.
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }

    /** The latest dialog, read without failing when there is none. */
    private static final class ShadowDialogs {
        /**
         * Unlike latestDialog in HomeTestBase, this returns null when no dialog exists, which a
         * waitFor condition needs.
         */
        static Dialog latest() {
            return org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
    }
}
