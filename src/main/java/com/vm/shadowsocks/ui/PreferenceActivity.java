/*
 * Shows the settings screen from an XML preference resource and lets the user pick one of two VPN
 * protocols, stored in PreferenceStore as 1 (the mOpenVpnPref entry) or 0 (the mShadowsocksPref
 * entry). The selected radio entry is kept checked and disabled, so only the other one can be
 * clicked. Switching marks the local service as not running, disconnects through an OpenVpnManager
 * that is bound in onCreate and unbound in onDestroy, and returns RESULT_OK to the caller. A
 * shared-preference listener logs analytics events for the notification and auto-connect toggles,
 * and the feedback entry reuses the drawer's email helper.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelbenor.free.R;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.notifier.Notifier;

import util.android.preference.RadioButtonPreference;
import util.android.support.v7.app.CommonPreferenceActivity;
import util.com.analytics.events.EventTracker;

public class PreferenceActivity extends CommonPreferenceActivity {
    private static final String TAG = "PreferenceActivity";
    
    private RadioButtonPreference mOpenVpnPref;
    private RadioButtonPreference mShadowsocksPref;    
    private de.blinkt.openvpn.OpenVpnManager vpnManager;

    private SharedPreferences prefs;

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly; an inline
     * lambda could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = (prefs, key) -> handlePreferenceChanged(prefs, key);

    private Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.i(TAG, "onPreferenceClick, preference=" + preference.getKey());

            if(preference.getKey().equals(getString(R.string.key_core_mode_ov))) {
                PreferenceStore.getInstance(getActivityContext()).setVpnProtocol(1);
                EventTracker.logEvent(getActivityContext(), "v2_setting_mode_ov");

                mOpenVpnPref.setChecked(true);                
                mOpenVpnPref.setEnabled(false);
                mShadowsocksPref.setChecked(false);
                mShadowsocksPref.setEnabled(true);

                // The protocol is stored before disconnecting, so anything reacting to the
                // disconnect reads the new value; RESULT_OK tells the opener that the mode
                // changed.
                LocalVpnService.IsRunning = false;
                vpnManager.disconnect(getActivityContext());
                setResult(Activity.RESULT_OK);
            }
            else if(preference.getKey().equals(getString(R.string.key_core_mode_ss))) {
                PreferenceStore.getInstance(getActivityContext()).setVpnProtocol(0);
                EventTracker.logEvent(getActivityContext(), "v2_setting_mode_ss");

                mShadowsocksPref.setChecked(true);
                mShadowsocksPref.setEnabled(false);
                mOpenVpnPref.setChecked(false);
                mOpenVpnPref.setEnabled(true);

                LocalVpnService.IsRunning = false;
                vpnManager.disconnect(getActivityContext());
                setResult(Activity.RESULT_OK);

            }
            else if (preference.getKey().equals(getString(R.string.key_home_activity_menu_feedback))) {
                HomeActivityDrawerView.sendFeedback(getActivityContext());
            }

            Log.i(TAG, "onPreferenceClick, getVpnProtocol=" + PreferenceStore.getInstance(getActivityContext()).getVpnProtocol());

            // Returning false leaves the preference's default click handling in place after this
            // handler runs.
            return false;
        }
    };

    private void handlePreferenceChanged(final SharedPreferences prefs, final String key) {
        String event = null;
        // Keys are compared against resource strings, so they must match the keys in the
        // preference XML; other keys fall through with event left null and are not logged.
        if (getString(R.string.key_notification).equals(key)) {
            Notifier.getInstance(getActivityContext()).updateNotification();
            event = prefs.getBoolean(key, false) ? "V1_menu_settings_noti_on" : "V1_menu_settings_noti_off";
        } else if (getString(R.string.key_connect_when_open).equals(key)) {
            event = prefs.getBoolean(key, false) ? "V1_menu_settings_vpn_on" : "V1_menu_settings_vpn_off";
        } else if (getString(R.string.key_core_mode_ov).equals(key) || getString(R.string.key_core_mode_ss).equals(key)) {
            Log.i(TAG, "onSharedPreferenceChanged, getVpnProtocol=" + PreferenceStore.getInstance(getActivityContext()).getVpnProtocol() + ", key=" + key);
        }
        if (event != null) {
            EventTracker.logEvent(getActivityContext(), event);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be loaded before any findPreference call below; otherwise those lookups
        // return null and the listener wiring fails.
        addPreferencesFromResource(R.xml.preference_layout);
        setContentView(R.layout.preference_activity);

        getToolbar().removeAllViews();
        getToolbar().setTitle(R.string.home_activity_menu_setting);
        setupToolbar();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivityContext());
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        mOpenVpnPref = (RadioButtonPreference) findPreference(getString(R.string.key_core_mode_ov));
        mOpenVpnPref.setOnPreferenceClickListener(prefClickListener);

        mShadowsocksPref = (RadioButtonPreference) findPreference(getString(R.string.key_core_mode_ss));
        mShadowsocksPref.setOnPreferenceClickListener(prefClickListener);

        // Only a stored value of exactly 1 selects the mOpenVpnPref entry; 0 or any other value
        // selects mShadowsocksPref.
        if(PreferenceStore.getInstance(getActivityContext()).getVpnProtocol() == 1) {
            mOpenVpnPref.setChecked(true);
            mOpenVpnPref.setEnabled(false);
            mShadowsocksPref.setChecked(false);            
            mShadowsocksPref.setEnabled(true);
        }
        else {
            mShadowsocksPref.setChecked(true);
            mShadowsocksPref.setEnabled(false);
            mOpenVpnPref.setChecked(false);            
            mOpenVpnPref.setEnabled(true);
        }

        // Init vpn.
        vpnManager = new de.blinkt.openvpn.OpenVpnManager(getActivityContext());
        vpnManager.bind();

        Preference pref = findPreference(getString(R.string.key_home_activity_menu_feedback));
        pref.setOnPreferenceClickListener(prefClickListener);

        // This flag is set to true each time the screen is created, not only the first time.
        PreferenceStore.getInstance(getActivityContext()).putBoolean("PreferenceActivity_Opened", true);

        Log.i(TAG, "onCreate, mShadowsocksPref=" + mShadowsocksPref.isChecked() + ", mOpenVpnPref=" + mOpenVpnPref.isChecked());
        Log.i(TAG, "onCreate, getVpnProtocol=" + PreferenceStore.getInstance(getActivityContext()).getVpnProtocol());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate, so the listener and the VPN binding do not
        // outlive the activity.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        vpnManager.unbind();
    }
}
