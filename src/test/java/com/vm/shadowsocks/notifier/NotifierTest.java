/*
 * Robolectric tests for the status notification and for notifications posted by Notifier.show.
 * Each test drives the app code, looks up the posted notification through the shadow
 * NotificationManager, and follows its content intent to the activity a tap would open. The tapOf
 * helper does the shared checks, a channel and an immutable PendingIntent, before returning the
 * saved Intent. Taps are simulated by creating the action activity directly with an "id" extra,
 * and nextStartedActivity then shows where control went. The VPN tests open a local socket and
 * poll with waitFor, because the engines work off the test thread.
 */
package com.vm.shadowsocks.notifier;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelbenor.free.R;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.ui.ConnectTimeHelper;
import com.vm.shadowsocks.ui.SplashActivity;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import de.blinkt.openvpn.core.VpnStatus;

/** The status notification (by the key_notification preference and the VPN status), Notifier.show, their taps. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    /**
     * Notification id the status notification is looked up by; both tapOf and
     * tapStatusNotification key on it.
     */
    private static final int STATUS_ID = 2018717;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read through shadowOf, which records what was posted so tests can look a notification up by
     * id; an id with nothing posted gives null.
     */
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The notification's tap intent; asserts it is on a channel and immutable (SDK 35). */
    private Intent tapOf(int id) {
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The AND isolates the immutable bit from the other PendingIntent flags; zero would mean a
        // mutable intent.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // The intent must carry the notification's own id back; -1 is returned when the extra is
        // absent, which fails this check.
        assertEquals(id, intent.getIntExtra("id", -1));
        return intent;
    }

    /**
     * Creates the action activity as a tap on the status notification would, with STATUS_ID as the
     * id extra.
     */
    private void tapStatusNotification() {
        Robolectric.buildActivity(NotifierActionActivity.class,
                new Intent(app, NotifierActionActivity.class).putExtra("id", STATUS_ID)).create();
    }

    @Test
    public void theStatusNotificationFollowsThePreference() {
        Notifier.getInstance(app).updateNotification();
        assertEquals("shown by default", NotifierActionActivity.class.getName(),
                tapOf(STATUS_ID).getComponent().getClassName());

        // commit() writes synchronously, so the following updateNotification already reads false
        // and leaves nothing posted under STATUS_ID.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_notification), false).commit();
        Notifier.getInstance(app).updateNotification();
        assertNull(shadowOf(manager).getNotification(STATUS_ID));
    }

    /** App registers the Notifier: a Shadowsocks CONNECTED refreshes the notification and saves the connect time. */
    @Test
    public void aShadowsocksConnectRefreshesTheNotification() throws Exception {
        // Protocol 0 selects the Shadowsocks engine; StatusServiceTest uses 1 for OpenVPN.
        PreferenceStore.getInstance(app).setVpnProtocol(0);
        // The local server gives the proxy URL a port that accepts connections; try-with-resources
        // closes it after the service has stopped.
        try (ServerSocket server = localServer()) {
            LocalVpnService.ProxyUrl = "ss://aes-256-cfb:secret@127.0.0.1:" + server.getLocalPort();
            // startCommand(0, 1) delivers flags 0 and start id 1 to onStartCommand.
            LocalVpnService service = Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1).get();
            waitFor("notification", () -> shadowOf(manager).getNotification(STATUS_ID) != null);
            // Under a minute elapsed shows the connect time was saved during this run.
            waitFor("connect time", () -> ConnectTimeHelper.getElapsedMillis(app) < 60000);
            // Clearing IsRunning makes the service stop itself, which isStoppedBySelf reports.
            LocalVpnService.IsRunning = false;
            waitFor("stopped", () -> shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void showPostsANotificationThatOpensNotifierAction2Activity() {
        Notifier.show(app, 20190314);
        Intent intent = tapOf(20190314);
        assertEquals(NotifierAction2Activity.class.getName(), intent.getComponent().getClassName());
        // Creating the activity with the saved intent simulates the tap; the observable result is
        // the start of SplashActivity.
        Robolectric.buildActivity(NotifierAction2Activity.class, intent).create();
        assertEquals(SplashActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFreeUsersTapHandsOverToSplash() {
        tapStatusNotification();
        Intent next = nextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // With no VPN running, the tap passes msg_what 1 on to Splash.
        assertEquals("not connected: connect", 1, next.getIntExtra("msg_what", -1));
    }

    /** A subscriber's tap disconnects, and in OpenVPN mode that stops OpenVPN too. */
    @Test
    public void aSubscribersTapStopsOpenVpn() throws Exception {
        // Subscriber status plus protocol 1 (OpenVPN) take the disconnect path instead of the
        // Splash hand-over.
        VipHelper.getInstance(app).setSubscribed(true);
        PreferenceStore.getInstance(app).setVpnProtocol(1);
        try (ServerSocket server = localServer()) {
            // Minimal OpenVPN config with one TCP remote at the local server; once connected, the
            // app holds a bound service connection.
            de.blinkt.openvpn.OpenVpnManager.start(app, "client\nproto tcp\nremote 127.0.0.1 " + server.getLocalPort() + "\n");
            waitFor("connected", () -> !shadowOf(app).getBoundServiceConnections().isEmpty());
            tapStatusNotification();
            // The engine stops asynchronously, so the test polls VpnStatus until it reports
            // inactive.
            waitFor("stopped", () -> !VpnStatus.isVPNActive());
            assertFalse(LocalVpnService.IsRunning);
            // nextStartedActivity gives null when nothing was started.
            assertNull("no hand-over to Splash", nextStartedActivity());
        }
    }
}
