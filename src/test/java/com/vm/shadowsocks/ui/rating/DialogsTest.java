package com.vm.shadowsocks.ui.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.ui.noserver.NoServerDialog;
import com.vm.shadowsocks.ui.GuideActivity;
import com.vm.shadowsocks.ui.ScreensTestSupport;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The no-server dialog's buttons reach the caller's callback; the rating dialog's rules and stars. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class DialogsTest {

    private Context context;
    private Activity activity;

    @Before
    public void setUp() {
        ScreensTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
    }

    @Test
    public void noServerDialogButtonsReachTheCallback() {
        final List<String> calls = new ArrayList<>();
        MaterialDialog.ButtonCallback callback = new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                calls.add("retry");
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                calls.add("diagnosis");
            }
        };
        MaterialDialog dialog = NoServerDialog.showNoServerDialog(activity, callback);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.diagnosis_dlg_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        dialog = NoServerDialog.showNoServerDialog(activity, callback);
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("[retry, diagnosis]", calls.toString());
    }

    /** Remaining traffic in bytes as the rating rule reads it. */
    private void setRemainingMb(long mb) {
        TrafficHelper.getInstance(context).setTrafficKB(mb * 1024L);
    }

    @Test
    public void ratingShowsAfterTwoConnectsOfAFreeUserWhoUsedTraffic() {
        setRemainingMb(100);
        RatingDialog.incrementConnectedCount(context);
        assertEquals(1, RatingDialog.getConnectedCount(context));
        assertNull("one connect is not enough", RatingDialog.showIfNeeded(activity));

        RatingDialog.incrementConnectedCount(context);
        setRemainingMb(900);
        assertNull("less than 300 MB used", RatingDialog.showIfNeeded(activity));

        setRemainingMb(100);
        RatingDialog dialog = RatingDialog.showIfNeeded(activity);
        assertNotNull(dialog);
        assertTrue(dialog.dialog.isShowing());
        dialog.dialog.dismiss();
        assertNull("shown less than 15 days ago", RatingDialog.showIfNeeded(activity));
    }

    @Test
    public void ratingForASubscriberShowsOnTheSecondConnectOnly() {
        VipHelper.getInstance(context).setSubscribed(true);
        try {
            RatingDialog.incrementConnectedCount(context);
            assertNull(RatingDialog.showIfNeeded(activity));
            RatingDialog.incrementConnectedCount(context);
            assertNotNull(RatingDialog.showIfNeeded(activity));
            RatingDialog.incrementConnectedCount(context);
            assertNull(RatingDialog.showIfNeeded(activity));
        } finally {
            VipHelper.getInstance(context).setSubscribed(false);
        }
    }

    @Test
    public void highStarsOpenTheStoreAndLowStarsOfferFeedback() {
        RatingDialog low = new RatingDialog(activity);
        low.show();
        View star2 = low.dialog.findViewById(R.id.star_2);
        star2.performClick();
        View feedback = low.dialog.findViewById(R.id.positive);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertTrue(low.dialog.isShowing());
        feedback.performClick();
        Intent mail = ScreensTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertFalse(low.dialog.isShowing());

        RatingDialog high = new RatingDialog(activity);
        high.show();
        high.dialog.findViewById(R.id.star_5).performClick();
        Intent store = ScreensTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.url_top_vpn), store.getDataString());
        assertFalse(high.dialog.isShowing());
        assertTrue(PreferenceStore.getInstance(context).getBoolean("rating_dialog_clicked", false));

        // once rated, it is not offered again
        RatingDialog.incrementConnectedCount(context);
        RatingDialog.incrementConnectedCount(context);
        setRemainingMb(100);
        assertNull(RatingDialog.showIfNeeded(activity));
    }
}
