package com.pelbenor.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.android.preference.RadioButtonPreference;

/** The app's own resources: every layout inflates, every drawable loads, the settings screen's keys exist. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** A bare settings screen (android.preference.PreferenceActivity is abstract). */
    public static class BarePreferenceActivity extends PreferenceActivity {
    }

    @Test
    public void everyLayoutInflatesAndEveryDrawableLoads() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StringBuilder failures = new StringBuilder();
        for (Field f : R.layout.class.getFields()) {
            if (!new File("src/main/res/layout/" + f.getName() + ".xml").exists()) {
                continue; // a library's layout
            }
            try {
                assertNotNull(LayoutInflater.from(activity).inflate(f.getInt(null), new FrameLayout(activity), false));
            } catch (Throwable t) {
                failures.append(f.getName()).append(": ").append(t).append('\n');
            }
        }
        for (Field f : R.drawable.class.getFields()) {
            if (!new File("src/main/res/drawable/" + f.getName() + ".xml").exists()) {
                continue;
            }
            try {
                assertNotNull(activity.getResources().getDrawable(f.getInt(null), activity.getTheme()));
            } catch (Throwable t) {
                failures.append("drawable ").append(f.getName()).append(": ").append(t).append('\n');
            }
        }
        assertEquals("", failures.toString());
    }

    @Test
    public void homeLayoutGivesWhatTheCodeCasts() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View home = LayoutInflater.from(activity).inflate(R.layout.home_activity_with_drawer, null);
        assertTrue(home.findViewById(R.id.toolbar) instanceof Toolbar);
        assertNotNull(home.findViewById(R.id.toolbar).findViewById(R.id.menu_server));
        View ripple = home.findViewById(R.id.ripple_layout);
        assertTrue(ripple instanceof RelativeLayout);
        assertTrue(ripple.getLayoutParams() instanceof ViewGroup.MarginLayoutParams);
        assertTrue(home.findViewById(R.id.map_ripple) instanceof com.skyfishjy.library.RippleBackground);
        assertNotNull(home.findViewById(R.id.banner_layout));

        ViewGroup days = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.checkin_dialog, null).findViewById(R.id.checkin_items);
        assertEquals(7, days.getChildCount());
        assertNotNull(days.getChildAt(5).findViewById(R.id.digit));

        Drawable signal = activity.getResources().getDrawable(R.drawable.server_signal, activity.getTheme());
        assertTrue(signal.setLevel(80));
        assertEquals("Remaining data: 1 MB", activity.getString(R.string.remaining_data, "1 MB"));
    }

    @Test
    public void notificationLayoutWorksAsRemoteViews() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RemoteViews rv = new RemoteViews(activity.getPackageName(), R.layout.notifier_layout);
        rv.setTextViewText(R.id.title, "Top VPN");
        rv.setImageViewResource(R.id.switcher, R.drawable.common_switcher_on);
        rv.setTextViewText(R.id.download_text, "1 KB/s");
        rv.setViewVisibility(R.id.status, View.GONE);
        rv.setViewVisibility(R.id.upload_icon, View.GONE);
        View applied = rv.apply(activity.getApplicationContext(), new FrameLayout(activity.getApplicationContext()));
        assertEquals(View.GONE, applied.findViewById(R.id.status).getVisibility());
    }

    @Test
    public void settingsScreenHasTheKeysTheCodeReads() {
        PreferenceActivity p = Robolectric.buildActivity(BarePreferenceActivity.class).setup().get();
        p.addPreferencesFromResource(R.xml.preference_layout);
        p.setContentView(R.layout.preference_activity);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(p.findPreference(p.getString(R.string.key_core_mode_ov)) instanceof RadioButtonPreference);
        assertTrue(p.findPreference(p.getString(R.string.key_core_mode_ss)) instanceof RadioButtonPreference);
        assertTrue(((CheckBoxPreference) p.findPreference(p.getString(R.string.key_notification))).isChecked());
        assertFalse(((CheckBoxPreference) p.findPreference(p.getString(R.string.key_connect_when_open))).isChecked());
        assertNotNull(p.findPreference(p.getString(R.string.key_home_activity_menu_feedback)));
        assertTrue(p.findViewById(R.id.toolbar) instanceof Toolbar);
        ListView list = p.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertNotNull(list.getAdapter().getView(i, null, list));
        }
    }
}
