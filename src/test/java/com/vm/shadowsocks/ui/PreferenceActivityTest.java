package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

import de.blinkt.openvpn.core.VpnStatus;
import util.android.preference.RadioButtonPreference;

/** Settings: the protocol radios store the protocol and stop a running VPN; notification, connect-on-open, feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class PreferenceActivityTest {

    private static final int NOTIFICATION_ID = 2018717;
    private Context context;

    @Before
    public void setUp() {
        ScreensTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
    }

    private static void click(PreferenceActivity activity, int keyRes) {
        Preference pref = activity.findPreference(activity.getString(keyRes));
        pref.performClick(activity.getPreferenceScreen());
    }

    @Test
    public void protocolRadiosStoreTheProtocolAndStopARunningVpn() throws Exception {
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        // a VPN is up: Shadowsocks flagged running, and an OpenVPN tunnel to a local port
        LocalVpnService.IsRunning = true;
        try (ServerSocket server = VpnTestSupport.localServer()) {
            de.blinkt.openvpn.a_2.a(context, "client\nproto tcp\nremote 127.0.0.1 " + server.getLocalPort() + "\n");
            ScreensTestSupport.waitFor("tunnel up", () -> "CONNECTED".equals(lastState()));

            PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
            RadioButtonPreference ov = (RadioButtonPreference) activity.findPreference(activity.getString(R.string.key_core_mode_ov));
            RadioButtonPreference ss = (RadioButtonPreference) activity.findPreference(activity.getString(R.string.key_core_mode_ss));
            assertTrue(ss.isChecked());
            assertFalse(ss.isEnabled());
            assertFalse(ov.isChecked());

            click(activity, R.string.key_core_mode_ov);
            ScreensTestSupport.waitFor("tunnel down", () -> !VpnStatus.isVPNActive());
            assertEquals(1, PreferenceStore.getInstance(context).getVpnProtocol());
            assertFalse(LocalVpnService.IsRunning);
            assertTrue(ov.isChecked());
            assertFalse(ov.isEnabled());
            assertFalse(ss.isChecked());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

            click(activity, R.string.key_core_mode_ss);
            assertEquals(0, PreferenceStore.getInstance(context).getVpnProtocol());
            assertTrue(ss.isChecked());
            assertTrue(ov.isEnabled());
            // a user who opened Settings keeps the protocol ReportService would otherwise choose
            assertTrue(PreferenceStore.getInstance(context).getBoolean("PreferenceActivity_Opened", false));
        }
    }

    private static String lastState() {
        final String[] state = new String[1];
        VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            @Override
            public void updateState(String s, String message, int resId, de.blinkt.openvpn.core.ConnectionStatus level) {
                state[0] = s;
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        };
        VpnStatus.addStateListener(listener);
        VpnStatus.removeStateListener(listener);
        return state[0];
    }

    @Test
    public void switchesAndFeedback() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // notification switch: off hides the status notification, on shows it
        click(activity, R.string.key_notification);
        assertFalse(prefs.getBoolean(activity.getString(R.string.key_notification), true));
        assertNull(shadowOf(nm).getNotification(NOTIFICATION_ID));
        click(activity, R.string.key_notification);
        assertTrue(prefs.getBoolean(activity.getString(R.string.key_notification), false));
        assertNotNull(shadowOf(nm).getNotification(NOTIFICATION_ID));

        // connect when open: the switch HomeActivity reads
        click(activity, R.string.key_connect_when_open);
        assertTrue(prefs.getBoolean(activity.getString(R.string.key_connect_when_open), false));

        // feedback: an e-mail to the developer
        click(activity, R.string.key_home_activity_menu_feedback);
        Intent mail = ScreensTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.pelbenor_dev_gmail_com), mail.getData().toString());
    }
}
