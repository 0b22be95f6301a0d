/*
 * Covers a running session on HomeActivity: a subscriber disconnecting at once, a free user
 * disconnecting through a dialog, reconnecting when the chosen server changes, and the status text
 * that time-loop and traffic events update. Most tests post EventBus events straight to Home
 * instead of running the service's loops, then read the status view. The connected helper starts
 * listeners for both list entries and connects to entry 0 by id, so a later switch to entry 1 also
 * finds a server.
 */
package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

/** A session on the Home screen: disconnect, switch server, the live status text, out of traffic. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class HomeSessionTest extends HomeTestBase {

    /** Connects to the chosen server 301/401 (list entry 0); entry 1 listens too. */
    private void connected(int protocol) throws Exception {
        serveServers(vpnServer(0), vpnServer(1));
        PreferenceStore.getInstance(context).setVpnProtocol(protocol);
        ServerHelper.loadServers(context, protocol, true);
        // 301 and 401 are entry 0 of the Shadowsocks and OpenVPN lists.
        PreferenceStore.getInstance(context).writeLastServerId(protocol == 0 ? 301 : 401);
        openHome();
        clickConnect();
        if (protocol == 0) {
            runStartedVpnService();
        }
        waitForConnected();
    }

    @Test
    public void aSubscriberDisconnectsAtOnce() throws Exception {
        subscribe();
        connected(0);
        assertTrue(LocalVpnService.IsRunning);
        // the service's time loop: the connected time counts up each second
        assertEquals("00:00:00", text(R.id.status));
        // Thread.sleep lets wall-clock time pass, and idleMainLooper then moves the looper clock,
        // so the next tick shows at least one second.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The pattern accepts 1 to 9 seconds, which allows for a slow run.
        assertTrue(text(R.id.status), text(R.id.status).matches("00:00:0[1-9]"));

        clickConnect();
        waitFor("disconnected", () -> state() == 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // and it stops on disconnect
        assertFalse(LocalVpnService.IsRunning);
        assertEquals(context.getString(R.string.vpn_disconnected_status), text(R.id.status));
        assertEquals(context.getString(R.string.home_server_connect), text(R.id.server_tips));
    }

    @Test
    public void aFreeUserDisconnectsThroughTheDialog() throws Exception {
        connected(1);

        clickConnect();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // A free user's click opens a confirm dialog, and the state stays 2 until its positive
        // button is pressed.
        assertEquals("the dialog asks first", 2, state());

        dialog.findViewById(R.id.positive).performClick();
        waitFor("disconnected", () -> state() == 0);
        assertFalse(dialog.isShowing());
        assertFalse(VpnStatus.isVPNActive());
        // After the disconnect a free user sees the remaining-data text again.
        assertEquals(remainingText(), text(R.id.status));
    }

    @Test
    public void serverChangedEventReconnectsToTheNewChoice() throws Exception {
        connected(1);
        assertEquals(host(0), PreferenceStore.getInstance(context).getLastHost());

        // what ServersActivity does on a tap
        PreferenceStore.getInstance(context).writeLastServerId(402);
        // The event alone starts the switch; waitFor needs host(1), state 2 and an active VPN all
        // at once.
        EventBus.getDefault().post(new ServersActivity.ServerChangedEvent());
        waitFor("reconnected to the new server",
                () -> host(1).equals(PreferenceStore.getInstance(context).getLastHost()) && state() == 2 && VpnStatus.isVPNActive());
        assertEquals("Japan", text(R.id.country_text));
    }

    @Test
    public void timeLoopShowsTheRemainingDataOfAFreeUser() {
        openHome();
        // 200L * 1024 * 1024 is 200 MB in bytes; the long literal keeps the product in long
        // arithmetic.
        TrafficHelper.getInstance(context).addDeltaTraffic(200L * 1024 * 1024);
        String expected = remainingText();
        // The text is checked as out of date first, so the next assertion proves the event redrew
        // it.
        assertFalse(expected.equals(text(R.id.status)));

        EventBus.getDefault().post(new LocalVpnService.TimeLoopEvent(0));
        assertEquals(expected, text(R.id.status));

        // the traffic event refreshes it too
        TrafficHelper.getInstance(context).addDeltaTraffic(300L * 1024 * 1024);
        expected = remainingText();
        assertFalse(expected.equals(text(R.id.status)));
        EventBus.getDefault().post(new SplashActivity.TrafficUpdateEvent());
        assertEquals(expected, text(R.id.status));
    }

    @Test
    public void timeLoopShowsTheConnectedTimeOfASubscriber() {
        subscribe();
        openHome();
        // 3,725,500 ms is 1 h 2 min 5.5 s, which shows as 01:02:05 with the half second dropped.
        ConnectTimeHelper.saveConnectedTime(context, System.currentTimeMillis() - 3_725_500L);

        EventBus.getDefault().post(new LocalVpnService.TimeLoopEvent(3_725_500L));
        assertEquals("01:02:05", text(R.id.status));
    }

    @Test
    public void outOfTrafficOpensTheNoTrafficDialogWhichLeadsToVip() {
        openHome();
        // Adding the whole allowance plus one byte leaves no traffic remaining.
        TrafficHelper.getInstance(context).addDeltaTraffic(TrafficHelper.getInstance(context).getTrafficBytes() + 1);

        EventBus.getDefault().post(new LocalVpnService.NoTrafficEvent());
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.positive).performClick();
        idle();
        assertStarted(VipActivity.class);

        // a click on connect shows it again instead of connecting
        dialog.dismiss();
        // With no traffic left, connect shows the dialog again and the state stays 0.
        clickConnect();
        assertTrue(latestDialog().isShowing());
        assertEquals(0, state());
    }
}
