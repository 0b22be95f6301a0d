package com.vm.shadowsocks.ui.allow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import util.android.vpn.VpnSettings;

/**
 * The block list: AllowedActivity lists the installed apps not yet blocked and blocks the tapped one;
 * DisallowedActivity lists the blocked apps and unblocks one after its dialog.
 * Installed apps come from Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockListTest {

    private static final String PKG_A = "com.example.zulu";   // label "Alpha Mail"
    private static final String PKG_B = "com.example.alpha";  // label "Zed Games"
    private Application app;

    @Before
    public void setUp() throws Exception {
        // the singletons keep the context of an earlier test: start each test from fresh ones
        resetStatic(AllowedAppsDbHelper.class, "instance");
        resetStatic(VpnSettings.class, "instance");
        app = RuntimeEnvironment.getApplication();
        install(PKG_A, "Alpha Mail", 10101);
        install(PKG_B, "Zed Games", 10102);
    }

    @Test
    public void allowedListsInstalledAppsAndTapBlocksOne() throws Exception {
        AllowedAppsDbHelper.getInstance(app).insertApp("com.example.blocked", "Blocked Already", 0, 10103);
        install("com.example.blocked", "Blocked Already", 10103);

        Activity activity = Robolectric.buildActivity(AllowedActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitForLoad(activity, list, "Zed Games");

        List<String> shown = labels(list);
        assertTrue(shown.toString(), shown.contains("Alpha Mail"));
        assertTrue(shown.toString(), shown.contains("Zed Games"));
        assertFalse("already blocked apps are not offered", shown.contains("Blocked Already"));
        assertFalse("the app itself is not offered", shown.contains(app.getString(R.string.app_name)));
        assertTrue("sorted by label", shown.indexOf("Alpha Mail") < shown.indexOf("Zed Games"));

        int uid = app.getPackageManager().getPackageInfo(PKG_A, 0).applicationInfo.uid;
        itemView(list, "Alpha Mail").performClick();
        idle();

        assertFalse("gone from the list on screen", labels(list).contains("Alpha Mail"));
        assertTrue(labels(list).contains("Zed Games"));
        ContentValues row = row(PKG_A);
        assertNotNull("a db row for the blocked app", row);
        assertEquals("Alpha Mail", row.getAsString("name"));
        assertEquals(0, (int) row.getAsInteger("is_allowed"));
        assertEquals(uid, (int) row.getAsInteger("uid"));
        assertTrue(VpnSettings.getInstance(app).blockedUids.contains(uid));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Alpha Mail"));
    }

    @Test
    public void disallowedListsBlockedAppsAndDialogUnblocks() throws Exception {
        int uid = app.getPackageManager().getPackageInfo(PKG_B, 0).applicationInfo.uid;
        AllowedAppsDbHelper.getInstance(app).insertApp(PKG_B, "Zed Games", 0, uid);
        AllowedAppsDbHelper.getInstance(app).insertApp(PKG_A, "Alpha Mail", 0, 10101);
        VpnSettings.getInstance(app);  // loads the blocked uids from the db
        assertTrue(VpnSettings.getInstance(app).blockedUids.contains(uid));

        Activity activity = Robolectric.buildActivity(DisallowedActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitForLoad(activity, list, "Zed Games");
        List<String> shown = labels(list);
        assertEquals("[Alpha Mail, Zed Games]", shown.toString());

        // a tap asks first; cancel keeps the app blocked
        itemView(list, "Zed Games").performClick();
        idle();
        MaterialDialog dialog = latestMaterialDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertNotNull(row(PKG_B));
        assertTrue(labels(list).contains("Zed Games"));

        // positive unblocks: db row gone, uid gone, gone from the list on screen
        itemView(list, "Zed Games").performClick();
        idle();
        dialog = latestMaterialDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertNull(row(PKG_B));
        assertNotNull(row(PKG_A));
        assertFalse(VpnSettings.getInstance(app).blockedUids.contains(uid));
        assertEquals("[Alpha Mail]", labels(list).toString());
    }

    @Test
    public void disallowedShareButtonOpensAllowed() throws Exception {
        Activity activity = Robolectric.buildActivity(DisallowedActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.menu_share).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AllowedActivity.class.getName(), started.getComponent().getClassName());
    }

    // ---- helpers

    private void install(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ContentValues row(String pkg) {
        for (ContentValues values : AllowedAppsDbHelper.getInstance(app).getAllowedApps()) {
            if (pkg.equals(values.getAsString("package"))) {
                return values;
            }
        }
        return null;
    }

    private static MaterialDialog latestMaterialDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a MaterialDialog is shown: " + dialog, dialog instanceof MaterialDialog);
        return (MaterialDialog) dialog;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the load task has finished and the label is on screen. */
    private static void waitForLoad(Activity activity, RecyclerView list, String label) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress_container);
        for (int i = 0; i < 3000; i++) {
            idle();
            if (progress.getVisibility() == View.GONE && labels(list).contains(label)) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("list never showed " + label + ": " + labels(list));
    }

    /** Lets the window draw its next frames (layout passes run only where something asked for one). */
    private static void layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The labels the list shows on screen, top to bottom. */
    private static List<String> labels(RecyclerView list) {
        layout(list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            labels.add(name.getText().toString());
        }
        return labels;
    }

    private static View itemView(RecyclerView list, String label) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = child.findViewById(R.id.name);
            if (label.contentEquals(name.getText())) {
                return child;
            }
        }
        throw new AssertionError("no item " + label + " in " + labels(list));
    }

    static void resetStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
