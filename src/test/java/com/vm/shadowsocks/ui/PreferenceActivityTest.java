/*
 * Drives the settings screen under Robolectric by clicking its preferences and checking what each
 * click leaves behind: the stored protocol, the VPN state, the stored switch values, the status
 * notification and the started intents. The protocol test first brings up an OpenVPN tunnel to a
 * local socket. It watches VpnStatus state callbacks to know when that tunnel is up and when it is
 * down. The click helper builds the activity lazily, so a test that built it earlier reuses that
 * instance and its preference objects.
 */
package com.vm.shadowsocks.ui;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.pelbenor.free.R;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import util.android.preference.RadioButtonPreference;

/** Settings: the protocol radios store the protocol and stop a running VPN; notification, connect-on-open, feedback. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    /**
     * The application context through which the test reads PreferenceStore and the default shared
     * preferences to check what the activity stored.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until click() or a test builds the screen; once set, later clicks reuse the same
     * instance.
     */
    private PreferenceActivity activity;

    /**
     * Looks the preference up by its key string resource and clicks it as the preference screen
     * would, so the activity's own click handling runs; a key missing from the screen leaves pref
     * null and the click throws.
     */
    private Preference click(int keyRes) {
        if (activity == null) {
            activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        }
        Preference pref = activity.findPreference(activity.getString(keyRes));
        pref.performClick(activity.getPreferenceScreen());
        return pref;
    }

    @Test
    public void protocolRadiosStoreTheProtocolAndStopARunningVpn() throws Exception {
        // Starts from protocol 0 so the Shadowsocks radio is the checked one when the screen is
        // built next.
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        List<String> states = new ArrayList<>();
        // Records every OpenVPN state name so the wait below can see CONNECTED arrive.
        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String message, int resId, ConnectionStatus level) {
                states.add(state);
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        });
        LocalVpnService.IsRunning = true; // a VPN is up: Shadowsocks running, and an OpenVPN tunnel to a local port
        try (ServerSocket server = localServer()) {
            de.blinkt.openvpn.OpenVpnManager.start(context, "client\nproto tcp\nremote 127.0.0.1 " + server.getLocalPort() + "\n");
            // The tunnel must be connected before the click, otherwise the stop caused by the
            // protocol change could not be observed.
            waitFor("tunnel up", () -> states.contains("CONNECTED"));
            RadioButtonPreference ss = (RadioButtonPreference) activity.findPreference(activity.getString(R.string.key_core_mode_ss));
            assertTrue(ss.isChecked());

            // Clicking the OpenVPN radio must store protocol 1, clear the Shadowsocks running
            // flag, take the tunnel down, swap the radio checks and set RESULT_OK for the caller;
            // the tunnel stop is awaited rather than assumed.
            RadioButtonPreference ov = (RadioButtonPreference) click(R.string.key_core_mode_ov);
            waitFor("tunnel down", () -> !VpnStatus.isVPNActive());
            assertEquals(1, PreferenceStore.getInstance(context).getVpnProtocol());
            assertFalse(LocalVpnService.IsRunning);
            assertTrue(ov.isChecked());
            assertFalse(ss.isChecked());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

            // Switching back stores protocol 0; no VPN is running now, so only the stored value
            // and the radios are checked.
            click(R.string.key_core_mode_ss);
            assertEquals(0, PreferenceStore.getInstance(context).getVpnProtocol());
            assertFalse(ov.isChecked());
            // a user who opened Settings keeps the protocol ReportService would otherwise choose
            assertTrue(PreferenceStore.getInstance(context).getBoolean("PreferenceActivity_Opened", false));
        }
    }

    @Test
    public void switchesAndFeedback() {
        // The switches persist under their key strings in the default shared preferences, so the
        // values are read back from there.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first click turns the notification switch off and removes the notification posted
        // under this id; the second click turns it on and the notification is posted again.
        click(R.string.key_notification);
        assertFalse(prefs.getBoolean(context.getString(R.string.key_notification), true));
        assertNull("off hides the status notification", shadowOf(manager).getNotification(2018717));
        click(R.string.key_notification);
        assertNotNull(shadowOf(manager).getNotification(2018717));

        // Connect-on-open starts off, so one click stores true.
        click(R.string.key_connect_when_open);
        assertTrue(prefs.getBoolean(context.getString(R.string.key_connect_when_open), false));

        // The feedback entry starts a mail composer: a SENDTO intent whose data is a mailto URI
        // built from the address string resource.
        click(R.string.key_home_activity_menu_feedback);
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.pelbenor_dev_gmail_com), mail.getDataString());
    }
}
