package com.vm.shadowsocks.ui;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import backend.BackendServer;

/** IP info (/servers/ipinfo) is stored and posted; the CN policy (stored IP country and locale) and its dialog. */
@RunWith(RobolectricTestRunner.class)
public class ForbiddenUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = PreferenceStore.getInstance(context);
    private final Locale locale = Locale.getDefault();
    private final VpnTestSupport.Events events = new VpnTestSupport.Events();

    @Before
    public void setUp() throws Exception {
        startBackend();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private ForbiddenUtil.IpInfoEvent checkIp(String country) {
        BackendServer.setIpCountry("127.0.0.1", country);
        // Clearing the recorder makes first return this check's event, not one from an earlier
        // check.
        events.events.clear();
        new ForbiddenUtil.CheckIpTask(context, null).execute();
        waitFor("ip info event", () -> events.first(ForbiddenUtil.IpInfoEvent.class) != null);
        assertFalse(store.isIpInfoChecking());
        return events.first(ForbiddenUtil.IpInfoEvent.class);
    }

    @Test
    public void ipInfoIsStoredAndPostedAndKeptWithoutNetwork() {
        ForbiddenUtil.IpInfoEvent event = checkIp("GB");
        assertEquals(200, event.statusCode);
        // The GB set on the backend comes back as lower-case gb.
        assertEquals("gb", event.country);
        assertEquals("127.0.0.1", event.ip);
        assertEquals("gb", store.getIpInfoCountry());
        assertEquals("127.0.0.1", store.getIpInfoIp());

        pointAtNothing();
        // After pointAtNothing, the check's event has status 0 and the stored country stays gb.
        assertEquals(0, checkIp("FR").statusCode);
        assertEquals("gb", store.getIpInfoCountry());
    }

    @Test
    public void chinaIpWithChinaLocaleIsForbiddenAndTheDialogExits() {
        checkIp("CN");
        Locale.setDefault(Locale.US);
        assertFalse("a CN address alone is not enough", ForbiddenUtil.isForbidden(context));
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Not forbidden means no disconnect and no dialog.
        assertFalse(ForbiddenUtil.shouldDisconnect(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Locale.setDefault(Locale.CHINA);
        assertTrue(ForbiddenUtil.isForbidden(context));
        // Once forbidden, shouldDisconnect shows an alert dialog and sets the static forbidden
        // flag.
        assertTrue(ForbiddenUtil.shouldDisconnect(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(ForbiddenUtil.forbidden);
        // The positive button closes the activity once the looper runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
