/*
 * Builds dialogs on top of a real GuideActivity under Robolectric and checks their wiring. The
 * no-server test shows the dialog twice with one callback and clicks a different button each time,
 * recording the order of calls. The rating tests set the connect count, the subscription and the
 * remaining traffic, and expect showIfNeeded to return null whenever the dialog must not appear.
 * The star test checks where low and high ratings send the user, and that a rating suppresses
 * later prompts.
 */
package com.vm.shadowsocks.ui.rating;

import static com.vm.shadowsocks.VpnTestSupport.nextStartedActivity;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.ui.GuideActivity;
import com.vm.shadowsocks.ui.noserver.NoServerDialog;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The no-server dialog's buttons reach the caller's callback; the rating dialog's rules and stars. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Context for TrafficHelper, VipHelper and the connect counter, whose state showIfNeeded is
     * checked against.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test instance builds its own GuideActivity to host the dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();

    @Test
    public void noServerDialogButtonsReachTheCallback() {
        List<String> calls = new ArrayList<>();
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
        // Positive must reach onPositive and negative onNegative, and the list records them in
        // that order.
        NoServerDialog.showNoServerDialog(activity, callback).getActionButton(DialogAction.POSITIVE).performClick();
        NoServerDialog.showNoServerDialog(activity, callback).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("[retry, diagnosis]", calls.toString());
    }

    /** Remaining traffic as the rating rule reads it. */
    private void setRemainingMb(long mb) {
        // setTrafficKB takes kilobytes, so 100 MB becomes 102400.
        TrafficHelper.getInstance(context).setTrafficKB(mb * 1024L);
    }

    @Test
    public void ratingShowsAfterTwoConnectsOfAFreeUserWhoUsedTraffic() {
        // 100 MB remaining counts as enough traffic used, so after one connect only the connect
        // count is short.
        setRemainingMb(100);
        RatingDialog.incrementConnectedCount(context);
        assertNull("one connect is not enough", RatingDialog.showIfNeeded(activity));
        RatingDialog.incrementConnectedCount(context);
        // Two connects now, but with 900 MB left the traffic condition alone blocks the dialog.
        setRemainingMb(900);
        assertNull("less than 300 MB used", RatingDialog.showIfNeeded(activity));

        setRemainingMb(100);
        // Every condition holds, so a dialog object comes back with its dialog showing.
        RatingDialog dialog = RatingDialog.showIfNeeded(activity);
        assertTrue(dialog.dialog.isShowing());
        dialog.dismiss(); // as Home does when it closes
        assertFalse(dialog.dialog.isShowing());
        assertNull("shown less than 15 days ago", RatingDialog.showIfNeeded(activity));
    }

    @Test
    public void ratingForASubscriberShowsOnTheSecondConnectOnly() {
        // No traffic is set here, so the subscription and the connect count decide.
        VipHelper.getInstance(context).setSubscribed(true);
        RatingDialog.incrementConnectedCount(context);
        assertNull(RatingDialog.showIfNeeded(activity));
        RatingDialog.incrementConnectedCount(context);
        assertNotNull(RatingDialog.showIfNeeded(activity));
        // Only the second connect qualifies; the third gets null again.
        RatingDialog.incrementConnectedCount(context);
        assertNull(RatingDialog.showIfNeeded(activity));
    }

    @Test
    public void highStarsOpenTheStoreAndLowStarsOfferFeedback() {
        // Built and shown directly, without showIfNeeded's conditions.
        RatingDialog low = new RatingDialog(activity);
        low.show();
        // Two stars reveal the feedback button; clicking it starts a mail SENDTO intent and closes
        // the dialog.
        low.dialog.findViewById(R.id.star_2).performClick();
        View feedback = low.dialog.findViewById(R.id.positive);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.performClick();
        assertEquals(Intent.ACTION_SENDTO, nextStartedActivity().getAction());
        assertFalse(low.dialog.isShowing());

        RatingDialog high = new RatingDialog(activity);
        high.show();
        // Five stars start the store link from url_top_vpn and close the dialog.
        high.dialog.findViewById(R.id.star_5).performClick();
        assertEquals(activity.getString(R.string.url_top_vpn), nextStartedActivity().getDataString());
        assertFalse(high.dialog.isShowing());

        // once rated, it is not offered again
        RatingDialog.incrementConnectedCount(context);
        RatingDialog.incrementConnectedCount(context);
        setRemainingMb(100);
        assertNull(RatingDialog.showIfNeeded(activity));
    }
}
