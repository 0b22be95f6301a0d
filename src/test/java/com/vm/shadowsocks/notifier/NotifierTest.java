package com.vm.shadowsocks.notifier;

import static com.vm.shadowsocks.VpnTestSupport.closedPort;
import static com.vm.shadowsocks.VpnTestSupport.localServer;
import static com.vm.shadowsocks.VpnTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelbenor.free.R;
import com.vm.shadowsocks.App;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.ui.ConnectTimeHelper;
import com.vm.shadowsocks.ui.SplashActivity;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * The status notification (shown or hidden by the key_notification preference, refreshed by the VPN status),
 * Notifier.show(ctx, id) and the activities its taps open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class NotifierTest {
    private static final int STATUS_ID = 2018717;

    private App app;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        com.vm.shadowsocks.db.ApiUrls.setHost("127.0.0.1:" + closedPort());
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        VipHelper.getInstance(app).setSubscribed(false);
        LocalVpnService.IsRunning = false;
        de.blinkt.openvpn.a_2.b(app);
        waitFor(() -> !VpnStatus.isVPNActive(), 2000);
        app.onTerminate();
    }

    private void setNotificationPref(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_notification), on).commit();
    }

    @Test
    public void theStatusNotificationFollowsThePreference() {
        setNotificationPref(true);
        Notifier.getInstance(app).updateNotification();

        Notification notification = shadowOf(notificationManager).getNotification(STATUS_ID);
        assertNotNull(notification);
        assertNotNull("posted on a channel", notificationManager.getNotificationChannel(notification.getChannelId()));
        PendingIntent tap = notification.contentIntent;
        assertTrue("immutable PendingIntent", (shadowOf(tap).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent intent = shadowOf(tap).getSavedIntent();
        assertEquals(NotifierActionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(STATUS_ID, intent.getIntExtra("id", -1));

        setNotificationPref(false);
        Notifier.getInstance(app).updateNotification();
        assertNull(shadowOf(notificationManager).getNotification(STATUS_ID));
    }

    @Test
    public void theDefaultShowsTheNotification() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Notifier.getInstance(app).updateNotification();
        assertNotNull(shadowOf(notificationManager).getNotification(STATUS_ID));
    }

    /** App registers the Notifier: a Shadowsocks CONNECTED refreshes the notification and saves the connect time. */
    @Test
    public void aShadowsocksConnectRefreshesTheNotification() throws Exception {
        setNotificationPref(true);
        PreferenceStore.getInstance(app).setVpnProtocol(0);
        try (ServerSocket server = localServer()) {
            LocalVpnService.ProxyUrl = "ss://aes-256-cfb:secret@127.0.0.1:" + server.getLocalPort();
            ServiceController<LocalVpnService> controller =
                    Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
            assertTrue(waitFor(() -> shadowOf(notificationManager).getNotification(STATUS_ID) != null, 10000));
            assertTrue(waitFor(() -> ConnectTimeHelper.getElapsedMillis(app) < 60000, 10000));

            LocalVpnService.IsRunning = false;
            assertTrue(waitFor(() -> shadowOf(controller.get()).isStoppedBySelf(), 5000));
        }
    }

    @Test
    public void showPostsANotificationThatOpensNotifierAction2Activity() {
        Notifier.show(app, 20190314);

        Notification notification = shadowOf(notificationManager).getNotification(20190314);
        assertNotNull(notification);
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotifierAction2Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(20190314, intent.getIntExtra("id", -1));

        Robolectric.buildActivity(NotifierAction2Activity.class, intent).create();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFreeUsersTapHandsOverToSplash() {
        assertFalse(VipHelper.getInstance(app).isSubscribed());
        Intent tap = new Intent(app, NotifierActionActivity.class).putExtra("id", STATUS_ID);
        Robolectric.buildActivity(NotifierActionActivity.class, tap).create();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("not connected: connect", 1, next.getIntExtra("msg_what", -1));
    }

    @Test
    public void aFreeUsersTapWhileConnectedAsksSplashToDisconnect() throws Exception {
        PreferenceStore.getInstance(app).setVpnProtocol(1);
        try (ServerSocket server = localServer()) {
            de.blinkt.openvpn.a_2.a(app, "client\nproto tcp\nremote 127.0.0.1 " + server.getLocalPort() + "\n");
            assertTrue(waitFor(() -> !shadowOf(app).getBoundServiceConnections().isEmpty(), 5000));

            Robolectric.buildActivity(NotifierActionActivity.class,
                    new Intent(app, NotifierActionActivity.class).putExtra("id", STATUS_ID)).create();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(2, next.getIntExtra("msg_what", -1));
            assertTrue("a free user's tap leaves the VPN to Splash/Home", VpnStatus.isVPNActive());
        }
    }

    /** A subscriber's tap disconnects, and in OpenVPN mode that stops OpenVPN too. */
    @Test
    public void aSubscribersTapStopsOpenVpn() throws Exception {
        VipHelper.getInstance(app).setSubscribed(true);
        PreferenceStore.getInstance(app).setVpnProtocol(1);
        try (ServerSocket server = localServer()) {
            de.blinkt.openvpn.a_2.a(app, "client\nproto tcp\nremote 127.0.0.1 " + server.getLocalPort() + "\n");
            assertTrue("connected: App bound StatusService",
                    waitFor(() -> !shadowOf(app).getBoundServiceConnections().isEmpty(), 5000));

            Robolectric.buildActivity(NotifierActionActivity.class,
                    new Intent(app, NotifierActionActivity.class).putExtra("id", STATUS_ID)).create();
            assertTrue(waitFor(() -> !VpnStatus.isVPNActive(), 5000));
            assertFalse(LocalVpnService.IsRunning);
            assertNull("no hand-over to Splash", shadowOf(app).getNextStartedActivity());
        }
    }
}
