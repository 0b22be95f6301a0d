/*
 * Installs two fake apps into Robolectric's package manager and drives the two block-list screens.
 * The labels of those apps sort in the opposite order to their package names, so the asserted
 * order shows sorting by label. A blocked app is a row in AllowedAppsDbHelper with is_allowed 0
 * and the app's uid, and the tests check that VpnSettings.blockedUids follows those rows. open()
 * and labels() run the main looper so the background load and layout finish before the visible
 * rows are read. tap() clicks a row by its on-screen position.
 */
package com.vm.shadowsocks.ui.allow;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.pelbenor.free.commonlib.db.AllowedAppsDbHelper;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import util.android.vpn.VpnSettings;
import util.com.android.vending.billing.IabResult;

/**
 * The block list over apps installed in Robolectric's package manager: AllowedActivity lists the apps not yet
 * blocked and blocks the tapped one; DisallowedActivity lists the blocked apps and unblocks one after its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared table of blocked apps; tests seed it directly and read it back through row().
     */
    private final AllowedAppsDbHelper db = AllowedAppsDbHelper.getInstance(app);
    /**
     * Set by open(); labels() and tap() need an opened screen first.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        // The zulu package is labelled Alpha Mail and the alpha package Zed Games.
        install("com.example.zulu", "Alpha Mail", 10101);
        install("com.example.alpha", "Zed Games", 10102);
    }

    /**
     * Registers a package with a fixed label and uid; nonLocalizedLabel is what the package
     * manager returns as the label without resources.
     */
    private void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Searches every stored app row by package; null means the app has no row, which the unblock
     * test reads as not blocked.
     */
    private ContentValues row(String pkg) {
        for (ContentValues values : db.getAllowedApps()) {
            if (pkg.equals(values.getAsString("package"))) {
                return values;
            }
        }
        return null;
    }

    /** Opens the screen and runs the main looper until its load task is done and Zed Games is on screen. */
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Waiting for Zed Games as well as the hidden progress view covers the gap between the
        // load ending and the rows being laid out.
        waitFor("the list", () -> activity.findViewById(R.id.progress_container).getVisibility() == View.GONE
                && labels().contains("Zed Games"));
        return activity;
    }

    /** The labels the list shows on screen, top to bottom (after the window's next layout passes). */
    private List<String> labels() {
        // Idling 50 ms lets pending layout run so the children reflect the latest adapter changes;
        // only rows attached on screen are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return labels;
    }

    private void tap(String label) {
        // indexOf gives the child position; a label not on screen gives -1, getChildAt returns
        // null and the click throws, and idle() then lets the click's work finish.
        list.getChildAt(labels().indexOf(label)).performClick();
        idle();
    }

    @Test
    public void allowedListsInstalledAppsAndTapBlocksOne() throws Exception {
        // This app is both installed and already in the table, so the Allowed screen must leave it
        // out.
        db.insertApp("com.example.blocked", "Blocked Already", 0, 10103);
        install("com.example.blocked", "Blocked Already", 10103);
        open(AllowedActivity.class);
        assertEquals("sorted, without the blocked ones and the app itself", "[Alpha Mail, Zed Games]", labels().toString());

        // Blocking stores the label, is_allowed 0 and the uid, adds the uid to the VPN's blocked
        // set and shows a toast naming the app.
        tap("Alpha Mail");
        assertEquals("[Zed Games]", labels().toString());
        ContentValues row = row("com.example.zulu");
        assertEquals("Alpha Mail", row.getAsString("name"));
        assertEquals(0, (int) row.getAsInteger("is_allowed"));
        int uid = app.getPackageManager().getPackageInfo("com.example.zulu", 0).applicationInfo.uid;
        assertEquals(uid, (int) row.getAsInteger("uid"));
        assertTrue(VpnSettings.getInstance(app).blockedUids.contains(uid));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Alpha Mail"));
    }

    @Test
    public void aPurchaseReloadsTheAllowedListOnce() {
        AllowedActivity activity = open(AllowedActivity.class);
        // With a purchase recorded, the screen gets a successful purchase result and must reload;
        // the unchanged list afterwards shows the reload added no duplicate rows.
        ownPurchase("token-1");
        activity.onEventMainThread(new VipHelper.PurchaseResultEvent(new IabResult(0, "OK"), null));
        waitFor("the reload", () -> activity.findViewById(R.id.progress_container).getVisibility() == View.GONE
                && labels().contains("Zed Games"));
        assertEquals("[Alpha Mail, Zed Games]", labels().toString());
    }

    @Test
    public void disallowedListsBlockedAppsAndDialogUnblocks() throws Exception {
        // The uid is taken from the package manager so the stored row and the blocked set agree
        // with the installed app.
        int uid = app.getPackageManager().getPackageInfo("com.example.alpha", 0).applicationInfo.uid;
        db.insertApp("com.example.alpha", "Zed Games", 0, uid);
        db.insertApp("com.example.zulu", "Alpha Mail", 0, 10101);
        // A table insert alone already puts the uid into the VPN's blocked set.
        assertTrue(VpnSettings.getInstance(app).blockedUids.contains(uid));
        open(DisallowedActivity.class);
        assertEquals("[Alpha Mail, Zed Games]", labels().toString());

        // a tap asks first; cancel keeps the app blocked, OK unblocks it
        tap("Zed Games");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Cancel must leave the row in place.
        idle();
        assertNotNull(row("com.example.alpha"));
        // A second tap opens a fresh dialog; OK removes only this app's row, drops its uid from
        // the blocked set and takes it off the list.
        tap("Zed Games");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertNull(row("com.example.alpha"));
        assertNotNull(row("com.example.zulu"));
        assertFalse(VpnSettings.getInstance(app).blockedUids.contains(uid));
        assertEquals("[Alpha Mail]", labels().toString());
    }
}
