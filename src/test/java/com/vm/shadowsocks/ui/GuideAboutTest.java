/*
 * Robolectric tests of two simple screens: the guide's button opens HomeActivity with the same
 * msg_what it was given, and the about screen's texts, gathered from the window's decor view,
 * include the app name and a version line.
 */
package com.vm.shadowsocks.ui;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.pelbenor.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import util.android.app.AppInfo;

/** The guide (opens 2-4 of a free user) goes on to Home; the about screen shows the app name and version. */
@RunWith(RobolectricTestRunner.class)
public class GuideAboutTest {

    @Test
    public void guideButtonOpensHome() {
        // msg_what 2 is passed on to Home unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class).putExtra("msg_what", 2);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        assertTrue(texts(guide.getWindow().getDecorView(), false).contains(guide.getString(R.string.guide_title)));
        guide.findViewById(R.id.guide_button).performClick();
        Intent next = nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("msg_what", -1));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        List<String> texts = texts(about.getWindow().getDecorView(), false);
        assertTrue(texts.toString(), texts.contains("Top VPN"));
        // trim turns an empty version name into just "Version".
        assertTrue(texts.toString(), texts.contains(("Version " + AppInfo.getVersionName(about)).trim()));
        assertFalse("the device summary DecreaseTrafficTask sends", AboutActivity.getDeviceInfo(about).isEmpty());
    }
}
