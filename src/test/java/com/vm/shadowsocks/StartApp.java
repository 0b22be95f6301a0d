package com.vm.shadowsocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.vm.shadowsocks.db.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

/**
 * The start command (README): starts the app under Robolectric as its host, the way a launcher would, and prints
 * what each screen shows.
 *
 *     mvn test -Dtest=StartApp [-Dtopvpn.opens=N]
 *
 * The application is the manifest's (com.vm.shadowsocks.App). The backend stand-in (stubs/java/backend) runs on
 * 127.0.0.1 and ApiUrls points at it. The launcher activity is the one the manifest's MAIN/LAUNCHER filter names
 * (SplashActivity). Each screen it opens is started with the intent the app gave, and its on-screen texts (and
 * any dialog or toast) are printed. topvpn.opens starts the app that many times in a row (opens 2-4 of a free
 * user show the guide). Not a test: its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = App.class)
public class StartApp {

    /**
     * Caps the screens per open, so screens that keep starting each other still end the run.
     */
    private static final int MAX_SCREENS = 6;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = BackendServer.start();
        ApiUrls.setHost(BackendServer.hostPort());
        try {
            print("application " + app.getClass().getName() + ", backend stand-in on 127.0.0.1:" + port);
            // Defaults to a single open.
            int opens = Integer.getInteger("topvpn.opens", 1);
            for (int open = 1; open <= opens; open++) {
                print("");
                print("===== open " + open + " =====");
                run(app, launcherIntent(app));
            }
        } finally {
            // Stopped in finally, so the backend's port is released even when a screen throws.
            BackendServer.stop();
        }
    }

    /** The MAIN/LAUNCHER activity of the app's manifest. */
    private static Intent launcherIntent(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If several activities match, the first is used.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        // NEW_TASK, as a launcher starts activities from outside any activity.
        return main.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static void run(Application app, Intent intent) throws Exception {
        for (int screen = 0; screen < MAX_SCREENS && intent != null; screen++) {
            // Never null: launcherIntent sets a class name, and nextScreen passes only intents
            // with a component of this app.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, as a launch
            // would.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = null;
            // the screen's own steps: main-looper ticks while its background work runs in real time
            for (int tick = 0; tick < 40 && intent == null; tick++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(50);
                intent = nextScreen(app);
            }
            // Printed after the waiting, so the texts include what the background work filled in.
            // A screen that started nothing ends this open.
            printScreen(activity);
        }
    }

    /** The next activity of this app that was started, or null. */
    private static Intent nextScreen(Application app) {
        Intent next;
        // Drains the started intents. Those for other packages are printed and dropped. Any queued
        // after the first in-app one stay for the next call.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                return next;
            }
            print("  (opens outside the app: " + next + ")");
        }
        return null;
    }

    private static void printScreen(Activity activity) {
        print("--- " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + " ---");
        for (String text : VpnTestSupport.texts(activity.getWindow().getDecorView(), true)) {
            print("  " + text.replace('\n', ' '));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also holds earlier screens' dialogs, so only showing dialogs owned
            // by this activity are printed.
            if (dialog.isShowing() && ownerOf(dialog) == activity) {
                print("  [dialog] " + String.join(" | ", VpnTestSupport.texts(dialog.getWindow().getDecorView(), false))
                        .replace('\n', ' '));
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            print("  [toast] " + ShadowToast.getTextOfLatestToast());
            // Reset so the same toast is not printed again under the next screen.
            ShadowToast.reset();
        }
    }

    /** The activity a dialog was made for (its owner, or the activity its context wraps). */
    private static Activity ownerOf(Dialog dialog) {
        if (dialog.getOwnerActivity() != null) {
            return dialog.getOwnerActivity();
        }
        android.content.Context context = dialog.getContext();
        // Unwraps wrappers such as ContextThemeWrapper until an Activity or a plain context is
        // reached. null when no activity is found.
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
