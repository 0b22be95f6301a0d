package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

/** IP info (/servers/ipinfo) is stored and posted; the CN policy (stored IP country and locale) and its dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class ForbiddenUtilTest {

    private Context context;
    private Locale locale;
    private final ScreensTestSupport.EventRecorder recorder = new ScreensTestSupport.EventRecorder();

    @Before
    public void setUp() throws Exception {
        ScreensTestSupport.resetStatics();
        locale = Locale.getDefault();
        context = RuntimeEnvironment.getApplication();
        ScreensTestSupport.startBackend();
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        EventBus.getDefault().unregister(recorder);
        BackendServer.stop();
        ForbiddenUtil.forbidden = false;
    }

    private ForbiddenUtil.IpInfoEvent checkIp() {
        recorder.events.clear();
        new ForbiddenUtil.CheckIpTask(context, null).execute();
        ScreensTestSupport.waitFor("ip info event", () -> recorder.first(ForbiddenUtil.IpInfoEvent.class) != null);
        return recorder.first(ForbiddenUtil.IpInfoEvent.class);
    }

    @Test
    public void ipInfoIsStoredAndPosted() {
        BackendServer.setIpCountry("127.0.0.1", "GB");
        ForbiddenUtil.IpInfoEvent event = checkIp();
        assertEquals(200, event.statusCode);
        assertEquals("gb", event.country);
        assertEquals("127.0.0.1", event.ip);
        assertEquals("gb", PreferenceStore.getInstance(context).getIpInfoCountry());
        assertEquals("127.0.0.1", PreferenceStore.getInstance(context).getIpInfoIp());
        assertFalse(PreferenceStore.getInstance(context).isIpInfoChecking());
        assertFalse(ForbiddenUtil.isForbidden(context));
    }

    @Test
    public void withoutNetworkTheStoredCountryStays() throws Exception {
        BackendServer.setIpCountry("127.0.0.1", "FR");
        checkIp();
        ScreensTestSupport.pointAtNothing();
        ForbiddenUtil.IpInfoEvent event = checkIp();
        assertEquals(0, event.statusCode);
        assertEquals("fr", PreferenceStore.getInstance(context).getIpInfoCountry());
        assertFalse(PreferenceStore.getInstance(context).isIpInfoChecking());
    }

    @Test
    public void chinaIpWithChinaLocaleIsForbiddenAndTheDialogExits() {
        BackendServer.setIpCountry("127.0.0.1", "CN");
        checkIp();

        Locale.setDefault(Locale.US);
        assertFalse("a CN address alone is not enough", ForbiddenUtil.isForbidden(context));
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertFalse(ForbiddenUtil.shouldDisconnect(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Locale.setDefault(Locale.CHINA);
        assertTrue(ForbiddenUtil.isForbidden(context));
        assertTrue(ForbiddenUtil.shouldDisconnect(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(ForbiddenUtil.forbidden);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
