/*
 * Maintains the app's ongoing VPN status notification and posts one-off tap-to-open notifications.
 * A single shared Notifier, made by getInstance, keeps the first context it receives and
 * subscribes to EventBus. It redraws the notification on every TimeLoopEvent and, after
 * registerListener, on every LocalVpnService status change. Each redraw goes through
 * updateNotification, which reads the notification preference and then either rebuilds and reposts
 * the notification under a fixed id or cancels that id. Tapping the status notification opens
 * NotifierActionActivity. Notifications posted through the static show open
 * NotifierAction2Activity.
 */
package com.vm.shadowsocks.notifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.pelbenor.free.R;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.ui.ConnectTimeHelper;
import com.vm.shadowsocks.vip.VipHelper;

import de.greenrobot.event.EventBus;

import util.android.ToolboxLog;
import util.android.traffic.TrafficHelper;

public class Notifier {

    /**
     * Created by the first getInstance call and reused afterwards, including by the status
     * listener and the updateNotification path.
     */
    private static Notifier instance;

    private Context context;

    private Context getContext() {
        return context;
    }

    /**
     * Registering here means the instance receives TimeLoopEvent posts from the moment it is
     * constructed.
     */
    private Notifier(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
    }

    /**
     * Only the context passed on the first call is stored; once the instance exists, later context
     * arguments are ignored.
     */
    public static Notifier getInstance(Context context) {
        if (instance == null) {
            instance = new Notifier(context);
        }
        return instance;
    }

    /**
     * Any failure from the notification manager is printed and swallowed, so the timer and status
     * callbacks that lead here never see an exception.
     */
    private void doNotify(int id, Notification notification) {
        try {
            ToolboxLog.info("TAG", "NW::doNotify " + id);
            getNotificationManager(getContext()).notify(id, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * An id of -1 means there is nothing to cancel and is skipped; any other id is passed straight
     * to the manager.
     */
    public static void cancel(Context context, int id) {
        if (id != -1) {
            getNotificationManager(context).cancel(id);
        }
    }

    /**
     * Subscribed users get the pro name resource and everyone else the plain one; both the ongoing
     * layout title and the static show use it.
     */
    public static String getAppName(Context context) {
        return context.getString(VipHelper.getInstance(context).isSubscribed() ? R.string.app_name_pro : R.string.app_name);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every status change triggers a full notification refresh, but the connect time is saved only
     * when the new status is CONNECTED. Log messages are ignored.
     */
    private final LocalVpnService.onStatusChangedListener statusListener = new LocalVpnService.onStatusChangedListener() {

        @Override
        public void onStatusChanged(String message, LocalVpnService.STATUS status) {
            ToolboxLog.info("Notifier", "VPN::onStatusChanged " + status + ", " + message);
            Notifier.getInstance(getContext()).updateNotification();
            if (LocalVpnService.STATUS.CONNECTED == status) {
                ConnectTimeHelper.saveConnectedTime(getContext());
            }
        }

        @Override
        public void onLogReceived(String logString) {

        }
    };

    /**
     * Status changes reach statusListener only after this call; unregisterListener removes the
     * same final instance, so calls pair by reference.
     */
    public void registerListener() {
        LocalVpnService.addOnStatusChangedListener(statusListener);
    }

    public void unregisterListener() {
        LocalVpnService.removeOnStatusChangedListener(statusListener);
    }

    /**
     * The stored preference, with the boolean resource as its default, decides between show and
     * hide. This runs on every tick and status change, so a preference change takes effect at the
     * next one.
     */
    public void updateNotification() {
        String key = getContext().getString(R.string.key_notification);
        boolean def = getContext().getResources().getBoolean(R.bool.defvalue_notification);
        boolean isChecked = PreferenceStore.getInstance(getContext()).getBoolean(key, def);
        if (isChecked) {
            Notifier.getInstance(getContext()).show();
        } else {
            Notifier.getInstance(getContext()).hide();
        }
    }

    public void show() {
        ToolboxLog.info("Notifier", "show ");
        boolean isConnected = ServerHelper.isAppConnected(getContext());

        RemoteViews rv = new RemoteViews(getContext().getPackageName(), R.layout.notifier_layout);
        rv.setTextViewText(R.id.title, Notifier.getAppName(getContext()));

        // The connected state flips two view groups. When connected, the switch is on and the
        // traffic texts and icons are visible while the status view is gone; when disconnected,
        // the reverse applies.
        rv.setImageViewResource(R.id.switcher, isConnected ? R.drawable.common_switcher_on : R.drawable.common_switcher_off);
        rv.setTextViewText(R.id.download_text, TrafficHelper.getInstance(getContext()).download.getDisplayText());
        rv.setTextViewText(R.id.upload_text, TrafficHelper.getInstance(getContext()).upload.getDisplayText());

        rv.setViewVisibility(R.id.status, isConnected ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.download_text, isConnected ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.upload_text, isConnected ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.download_icon, isConnected ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.upload_icon, isConnected ? View.VISIBLE : View.GONE);

        Intent intent = new Intent(getContext(), NotifierActionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", 2018717);

        // Request code 0 with FLAG_UPDATE_CURRENT makes each refresh reuse one PendingIntent and
        // update its extras. FLAG_IMMUTABLE meets the explicit mutability requirement of newer
        // Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A constant when value of 1 is set here and again below, so the timestamp stays identical
        // across reposts instead of changing on every refresh.
        Notification notification = newBuilder(getContext()).setSmallIcon(R.drawable.logo_small_v26).setTicker(getContext().getString(R.string.app_name)).setWhen(1L).build();
        // The notification is ongoing and cannot be cleared, so the user cannot dismiss it; only
        // hide removes it.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notification.contentIntent = contentIntent;
        notification.contentView = rv;
        notification.when = 1L;
        // This field is set after build, so it overrides the small icon chosen on the builder.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            notification.icon = R.drawable.logo_small_v26;
        } else {
            notification.icon = R.drawable.logo;
        }
        // The same id is used by hide, so each refresh replaces the existing notification in
        // place.
        doNotify(2018717, notification);
    }

    public void hide() {
        cancel(getContext(), 2018717);
    }

    private static final String CHANNEL_ID = "vpn_status";

    /** A builder on the app's notification channel (needed from Android 8). */
    private static Notification.Builder newBuilder(Context context) {
        // On API 26 and later, the channel must exist before the builder uses its id. Recreating
        // an existing channel leaves any importance the user has changed untouched. Low importance
        // keeps the status updates silent.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notifier_channel_name), NotificationManager.IMPORTANCE_LOW);
            getNotificationManager(context).createNotificationChannel(channel);
            return new Notification.Builder(context, CHANNEL_ID);
        }
        return new Notification.Builder(context);
    }

    /** Posts notification {@code id}; a tap opens NotifierAction2Activity with that id. */
    public static void show(Context context, int id) {
        ToolboxLog.info("Notifier", "show " + id);
        try {
            Intent intent = new Intent(context, NotifierAction2Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("id", id);
            PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = newBuilder(context).setSmallIcon(R.drawable.logo_small_v26)
                    .setContentTitle(getAppName(context))
                    .setContentText(context.getString(R.string.notifier_tap_to_open))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            getNotificationManager(context).notify(id, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * EventBus invokes this on the main thread for each posted TimeLoopEvent, which keeps the
     * traffic figures current.
     */
    public void onEventMainThread(LocalVpnService.TimeLoopEvent event) {
        updateNotification();
    }
}
