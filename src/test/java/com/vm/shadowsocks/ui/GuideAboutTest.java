package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import util.android.app.AppInfo;

/** The guide (opens 1-3 of a free user) goes on to Home; the about screen shows the app name and version. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class GuideAboutTest {

    @Before
    public void setUp() {
        ScreensTestSupport.resetStatics();
    }

    @Test
    public void guideButtonOpensHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class).putExtra("msg_what", 2);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        List<String> texts = ScreensTestSupport.visibleTexts(guide.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(guide.getString(R.string.guide_title)));
        assertTrue(texts.toString(), texts.contains(guide.getString(R.string.guide_button)));

        guide.findViewById(R.id.guide_button).performClick();

        Intent next = ScreensTestSupport.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("msg_what", -1));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        List<String> texts = ScreensTestSupport.visibleTexts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Top VPN"));
        assertTrue(texts.toString(), texts.contains(("Version " + AppInfo.getVersionName(about)).trim()));
        assertTrue(texts.toString(), texts.contains(about.getString(R.string.about_title)));
        // the device summary DecreaseTrafficTask sends
        String info = AboutActivity.getDeviceInfo(about);
        assertTrue(info, info != null && info.length() > 0);
    }
}
