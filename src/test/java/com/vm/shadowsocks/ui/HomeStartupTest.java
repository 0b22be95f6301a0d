package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.CountryInfo;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import backend.BackendServer;
import de.greenrobot.event.EventBus;
import util.android.app.AppInfo;

/** What the Home screen checks and shows when it opens, for a free user and for a subscriber. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class HomeStartupTest extends HomeTestBase {

    @Test
    public void connectsWhenOpenedIfTheSettingSaysSo() throws Exception {
        serveServers(vpnServer(0));
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        ServerHelper.loadServers(context, 0, true);
        PreferenceStore.getInstance(context).writeLastServerId(301);
        // HomeTestBase turns this setting off before every test; here it is turned on, so opening
        // alone must connect.
        PreferenceStore.getInstance(context).putBoolean(context.getString(R.string.key_connect_when_open), true);

        openHome();
        // Shadowsocks connects through LocalVpnService, and the test runs its recorded start
        // itself.
        runStartedVpnService();
        waitForConnected();
    }

    @Test
    public void aFreeUserGetsTheCheckInTheTipsAndTheMenus() {
        openHome();
        // Exactly one check-in request reaches the backend while Home opens.
        assertEquals(1, BackendServer.received("/clients/checkin").size());
        assertTrue(latestDialog().isShowing());
        // an amount under every day; the first day's 50 MB is added to the traffic Home shows
        ViewGroup days = latestDialog().findViewById(R.id.checkin_items);
        StringBuilder amounts = new StringBuilder();
        for (int i = 0; i < days.getChildCount(); i++) {
            amounts.append(((TextView) days.getChildAt(i).findViewById(R.id.digit)).getText()).append(' ');
        }
        // There are seven days, the fifth and sixth worth 80; each amount is followed by a space,
        // including the last.
        assertEquals("50 50 50 50 80 80 50 ", amounts.toString());
        // 1024000 + 50 * 1024 = 1075200, which is the amount before check-in plus the first day's
        // 50 MB added as 50 * 1024.
        assertEquals(1024000 + 50 * 1024, TrafficHelper.getInstance(context).getTraffic());
        assertEquals(remainingText(), text(R.id.status));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rewarded).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rewarded_time).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rewarded_guide).getVisibility());

        // the VIP tip and the VIP menu open the VIP screen
        home.findViewById(R.id.rewarded_time).performClick();
        // Request code 2 identifies the start made by the rewarded_time tip.
        assertEquals(2, shadowOf(home).getNextStartedActivityForResult().requestCode);
        home.findViewById(R.id.menu_share).performClick();
        assertEquals(VipActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // the gift box: its OK leads to the VIP screen through Home's key listener
        forgetStarted();
        home.findViewById(R.id.menu_server).performClick();
        Dialog gift = latestDialog();
        assertTrue(gift.isShowing());
        gift.findViewById(R.id.positive).performClick();
        assertStarted(VipActivity.class);

        // the house banner is shown once, also after the screen comes back
        controller.pause().resume();
        idle();
        // Pausing and resuming must not add a second banner child.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.banner_layout)).getChildCount());
    }

    @Test
    public void aSubscriberGetsNoCheckInNoTipsAndNoAdMenus() {
        subscribe();
        openHome();
        assertEquals(0, BackendServer.received("/clients/checkin").size());
        // A subscriber who opens Home has rewarded INVISIBLE, while the Pro switch in the billing
        // test makes it GONE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.rewarded).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.menu_share).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.menu_server).getVisibility());
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.banner_layout)).getChildCount());
        assertEquals(context.getString(R.string.app_name_pro), text(R.id.title));
    }

    @Test
    public void anUpgradeIsOffered() {
        int version = AppInfo.getVersionCode(context);
        JsonObject reply = new JsonObject();
        // to_version is one above the installed version code and from_version equals it, so the
        // reply names an upgrade from this build to the next.
        reply.addProperty("to_version", String.valueOf(version + 1));
        reply.addProperty("from_version", String.valueOf(version));
        reply.addProperty("apk_url", "http://127.0.0.1/top-vpn-new.apk");
        reply.addProperty("dialog_title", "New version");
        reply.addProperty("dialog_body", "Please update.");
        // The same reply carries the server-list refresh interval; 21600000 ms is six hours.
        reply.addProperty("server_list_api_update_interval_millis", "21600000");
        BackendServer.setUpgrade(reply);

        openHome();
        // The test polls until a MaterialDialog is the latest dialog, because the dialog may
        // appear only after later looper work.
        waitFor("upgrade dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        assertEquals("New version", dialog.getTitleView().getText().toString());
    }

    @Test
    public void theIpCountryIsShownAndChinaIsBlocked() {
        openHome();
        // With country code de, Home shows the name resource for DE and sets no block.
        EventBus.getDefault().post(new ForbiddenUtil.IpInfoEvent(200, "de", "127.0.0.1"));
        assertEquals(context.getString(CountryInfo.fromCode("de").name), text(R.id.user_location));
        assertFalse(ForbiddenUtil.forbidden);

        Locale locale = Locale.getDefault();
        try {
            // Both the default locale and the IP country are Chinese in this step; the finally
            // restores the default locale so later tests are not affected.
            Locale.setDefault(Locale.CHINA);
            EventBus.getDefault().post(new ForbiddenUtil.IpInfoEvent(200, "cn", "127.0.0.1"));
            idle();
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(ForbiddenUtil.forbidden);
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button finishes Home.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }
}
