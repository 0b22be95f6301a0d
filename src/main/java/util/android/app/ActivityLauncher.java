package util.android.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import util.android.ToolboxLog;

/**
 * Starts activities, opens URLs and writes e-mails. A context that is not an Activity (e.g. the
 * application context) gets FLAG_ACTIVITY_NEW_TASK, as Android requires.
 */
public class ActivityLauncher {

    private static final String TAG = "ActivityLauncher";

    private ActivityLauncher() {
    }

    private static void launch(Context context, Intent intent) {
        // Without this flag, starting from a context that is not an Activity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToolboxLog.error(TAG, "no activity for " + intent + ": " + e);
        }
    }

    public static void start(Context context, Class<?> activityClass) {
        startActivity(context, activityClass, null);
    }

    /**
     * Needs a real Activity to get the result back, so no flag is added and nothing is caught.
     */
    public static void start(Activity activity, Class<?> activityClass, int requestCode) {
        activity.startActivityForResult(new Intent(activity, activityClass), requestCode);
    }

    public static void startActivity(Context context, Class<?> activityClass) {
        startActivity(context, activityClass, null);
    }

    public static void startActivity(Context context, Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent(context, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        launch(context, intent);
    }

    /** Opens the URL held by a string resource in the browser. */
    public static void openUrl(Context context, int urlResId) {
        // An unknown resource id throws Resources.NotFoundException here.
        open(context, context.getString(urlResId));
    }

    /** Opens a URL in the browser (or the app that handles it). */
    public static void open(Context context, String url) {
        launch(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        // The address is also given as EXTRA_EMAIL for apps that read the extra rather than the
        // mailto URI.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        launch(context, intent);
    }
}
