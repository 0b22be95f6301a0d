/*
 * Drives UpgradeHelper's check against BackendServer, whose /upgrade reply each test sets with
 * setUpgrade, and reads back the UpgradeEvent it posts and the interval it stores in
 * PreferenceStore. The check runs as an AsyncTask, so check() waits for the event instead of
 * returning at once. The dialog test passes the event's UpgradeInfo to showUpgradeDialog on a real
 * GuideActivity and clicks the dialog's buttons.
 */
package com.vm.shadowsocks.ui.upgrade;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.ui.GuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import util.android.app.AppInfo;

/** Upgrade check (/upgrade): stores the clamped server-list interval, posts UpgradeEvent; the dialog's buttons. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {

    /**
     * Same name as the reply field; the check stores the clamped interval under this key.
     */
    private static final String INTERVAL_KEY = "server_list_api_update_interval_millis";
    private final Context context = RuntimeEnvironment.getApplication();
    private final VpnTestSupport.Events events = new VpnTestSupport.Events();

    @Before
    public void setUp() throws Exception {
        startBackend();
    }

    /**
     * Builds an /upgrade reply. The versions go out as strings, and the interval is a string so
     * that a value beyond int range can be sent.
     */
    private static JsonObject reply(int from, int to, String interval) {
        JsonObject o = new JsonObject();
        o.addProperty("to_version", String.valueOf(to));
        o.addProperty("from_version", String.valueOf(from));
        o.addProperty("apk_url", "http://127.0.0.1/top-vpn-new.apk");
        o.addProperty("dialog_title", "New version");
        o.addProperty("dialog_body", "Please update.");
        o.addProperty("server_list_api_update_interval_millis", interval);
        return o;
    }

    private UpgradeHelper.UpgradeEvent check() {
        // Cleared first so that a second check in the same test waits for its own event, not the
        // one left by the first.
        events.events.clear();
        new UpgradeHelper.CheckAsyncTask(context).execute();
        waitFor("upgrade event", () -> events.first(UpgradeHelper.UpgradeEvent.class) != null);
        return events.first(UpgradeHelper.UpgradeEvent.class);
    }

    /**
     * Reads 0 when nothing was stored, so a missing write can't pass as a stored value.
     */
    private long interval() {
        return PreferenceStore.getInstance(context).getLong(INTERVAL_KEY, 0L);
    }

    @Test
    public void checkStoresTheClampedIntervalAndPostsTheEvent() {
        int version = AppInfo.getVersionCode(context);
        // from_version equals the installed version code, so this reply offers an upgrade; the
        // interval "10" is below the allowed range and is stored as 60000.
        BackendServer.setUpgrade(reply(version, version + 1, "10"));
        UpgradeHelper.UpgradeEvent event = check();
        assertTrue(event.needUpgrade);
        assertEquals("http://127.0.0.1/top-vpn-new.apk", event.upgradeInfo.apkUrl);
        assertEquals(60000L, interval());
        // The request body carries the installed version code as ver_code.
        assertEquals(version, BackendServer.received("/upgrade").get(0).get("ver_code").getAsInt());

        // from_version is one above the installed code, so no upgrade is offered, yet the
        // too-large interval is still stored, lowered to 2592000000.
        BackendServer.setUpgrade(reply(version + 1, version + 2, "99999999999999"));
        assertFalse(check().needUpgrade);
        assertEquals(2592000000L, interval());
    }

    @Test
    public void withoutNetworkNothingIsStoredAndNoUpgradeIsOffered() {
        // A value stored beforehand shows that a failed check leaves the setting untouched.
        PreferenceStore.getInstance(context).putLong(INTERVAL_KEY, 123456L);
        pointAtNothing();
        assertFalse(check().needUpgrade);
        assertEquals(123456L, interval());
    }

    @Test
    public void dialogOpensTheApkOrExits() {
        // The test only uses this reply's dialog text and apk_url.
        BackendServer.setUpgrade(reply(0, Integer.MAX_VALUE, "21600000"));
        UpgradeHelper.UpgradeInfo info = check().upgradeInfo;
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        UpgradeHelper.showUpgradeDialog(activity, info);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("New version", dialog.getTitleView().getText().toString());

        // The positive button opens apk_url with ACTION_VIEW but neither dismisses the dialog nor
        // finishes the activity.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/top-vpn-new.apk", view.getDataString());
        assertTrue("the dialog stays: the user must upgrade or exit", dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Only the negative button finishes the activity.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
