/*
 * Opens VipActivity under Robolectric with BackendServer running, and checks the plan list, a
 * purchase through PlayBillingStandIn, and the restore flow that sends the owned purchases to
 * /trade/verify. Billing setup and the restore run asynchronously, so the helpers wait on visible
 * state (the adapter and purchase layout, a showing dialog) before asserting. Whether a restore
 * succeeds depends on whether BackendServer accepts the purchase token. setUp registers
 * KNOWN_TOKEN for that, and the other restore tests use an unknown token, an unreachable backend,
 * or no purchase.
 */
package com.vm.shadowsocks.vip;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.PlayBillingStandIn;
import com.google.gson.JsonObject;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import util.com.android.vending.billing.IabHelper;

/** The VIP screen: the plans, a purchase over the unpaid store or set by the test, restore against the backend. */
@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {
    /**
     * Registered with BackendServer in setUp, so /trade/verify answers valid for this token.
     */
    private static final String KNOWN_TOKEN = "token-known-to-the-backend";

    private final Application app = RuntimeEnvironment.getApplication();
    private final VpnTestSupport.Events events = new VpnTestSupport.Events();
    private VipActivity activity;

    @Before
    public void setUp() throws Exception {
        startBackend();
        BackendServer.addValidToken(KNOWN_TOKEN);
    }

    /**
     * Waits for both the adapter and a visible purchase_layout, because the tests read list rows
     * and the restore control right after this returns.
     */
    private ListView open() {
        activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        ListView plans = (ListView) activity.findViewById(R.id.listview);
        waitFor("the plans", () -> plans.getAdapter() != null
                && activity.findViewById(R.id.purchase_layout).getVisibility() == View.VISIBLE);
        return plans;
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so each call reflects the current
     * plan data.
     */
    private static View row(ListView plans, int position) {
        return plans.getAdapter().getView(position, null, plans);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aFreeUserSeesThePlansOfTheLocalList() {
        ListView plans = open();
        // Four rows: the free trial at position 0, then the paid plans, with the twelve-month plan
        // at position 3.
        assertEquals(4, plans.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restore_container).getVisibility());
        View trial = row(plans, 0);
        assertEquals(View.VISIBLE, trial.findViewById(R.id.freetry).getVisibility());
        assertEquals(View.GONE, trial.findViewById(R.id.price).getVisibility());

        // one month: the price in red, no discount
        View month = row(plans, 1);
        assertEquals("1 " + activity.getString(R.string.month), text(month, R.id.period));
        assertEquals(View.GONE, month.findViewById(R.id.discount).getVisibility());
        Spanned price = (Spanned) ((TextView) month.findViewById(R.id.price)).getText();
        assertTrue(price.toString().startsWith("$9.99"));
        // Looks at spans over the first five characters, the length of "$9.99", so the colour
        // checked is the one on the price itself.
        ForegroundColorSpan[] colours = price.getSpans(0, 5, ForegroundColorSpan.class);
        assertEquals(activity.getResources().getColor(R.color.home_text_red), colours[0].getForegroundColor());

        View year = row(plans, 3);
        assertEquals("12 " + activity.getString(R.string.months), text(year, R.id.period));
        assertEquals("50%OFF", text(year, R.id.discount));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tappingAPlanStartsAPurchaseThatTheUnpaidStoreDoesNotComplete() {
        ListView plans = open();
        // Lets billing setup finish first; VipHelperTest shows that a purchase before setup fails
        // at once with billing unavailable.
        idle();
        assertTrue(VipHelper.getInstance(app).isBillingReady());
        row(plans, 3).findViewById(R.id.layout).performClick();
        idle();
        assertEquals("vip", VipHelper.lastMessage);
        // With no purchase set by the test, the store does not complete the flow. The result is a
        // failure with no purchase, and the user stays free on the open screen.
        VipHelper.PurchaseResultEvent result = events.first(VipHelper.PurchaseResultEvent.class);
        assertTrue(result.result.isFailure());
        assertNull(result.purchase);
        assertFalse(VipHelper.getInstance(app).isSubscribed());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPurchaseFoundWhenTheScreenSetsUpBillingClosesIt() {
        VipHelper vip = VipHelper.getInstance(app);
        assertFalse(vip.isSubscribed());
        // Added before the screen is built, so the purchase is already in the store when the
        // screen's billing setup queries it.
        PlayBillingStandIn.addPurchase(IabHelper.ITEM_TYPE_SUBS, "top_vpn_year", "token-vip");
        VipActivity screen = Robolectric.buildActivity(VipActivity.class).setup().get();
        waitFor("the VIP screen to close", screen::isFinishing);
        assertEquals(100, vip.getGasLevel());
        // Exactly one PurchaseResultEvent is posted: the one for the purchase found at setup.
        assertEquals(1, events.of(VipHelper.PurchaseResultEvent.class).size());
    }

    /** Taps Restore on the VIP screen; returns the result dialog. */
    private MaterialDialog restore() {
        open();
        activity.findViewById(R.id.restore_container).performClick();
        // Waits for a showing MaterialDialog, because the restore goes over HTTP and its dialog
        // appears only after the reply.
        waitFor("the restore result", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The failure dialog has the fail title and a Support button. Closing it with the positive
     * button posts no RestoreEvent and keeps the screen open, which is what tells failure apart
     * from success.
     */
    private void assertRestoreFailed(MaterialDialog dialog) {
        assertEquals(app.getString(R.string.vip_restore_purchase_fail_title), dialog.getTitleView().getText().toString());
        assertEquals(app.getString(R.string.support), dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(events.first(AdvertisingIdProvider.RestoreEvent.class));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restoreOfAKnownPurchaseMakesTheUserVipAndClosesTheScreen() {
        // The /trade/verify body below shows that ownPurchase puts a top_vpn_year subscription
        // with this token in the store.
        ownPurchase(KNOWN_TOKEN);
        MaterialDialog dialog = restore();
        assertEquals(app.getString(R.string.ip_restore_purchase_suc_title), dialog.getTitleView().getText().toString());
        JsonObject sent = BackendServer.received("/trade/verify").get(0);
        assertEquals("no Google Play services: no advertising id", "", sent.get("gaid").getAsString());
        assertEquals(app.getPackageName(), sent.get("package").getAsString());
        assertTrue(sent.get("restore").getAsBoolean());
        JsonObject purchase = sent.getAsJsonArray("purchases").get(0).getAsJsonObject();
        assertEquals(KNOWN_TOKEN, purchase.get("token").getAsString());
        assertEquals("top_vpn_year", purchase.get("sku").getAsString());
        assertEquals("subs", purchase.get("type").getAsString());
        // On success the token is saved in PreferenceStore under purchase_token.
        assertEquals(KNOWN_TOKEN, PreferenceStore.getInstance(app).getString("purchase_token", null));

        // Closing the success dialog posts RestoreEvent with status 1, finishes the screen and
        // leaves the user subscribed.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, events.first(AdvertisingIdProvider.RestoreEvent.class).status);
        assertTrue(activity.isFinishing());
        assertTrue(VipHelper.getInstance(app).isSubscribed());
    }

    @Test
    public void restoreOfAnUnknownPurchaseFailsAndOffersSupport() {
        ownPurchase("token-the-backend-never-saw");
        assertRestoreFailed(restore());
        // Exactly one request is sent; the backend answers valid false because this token was
        // never registered.
        assertEquals(1, BackendServer.received("/trade/verify").size());
    }

    @Test
    public void restoreWithTheBackendDownFails() {
        ownPurchase(KNOWN_TOKEN);
        // The purchase is valid, but no backend answers, so the restore ends in the same failure
        // dialog.
        pointAtNothing();
        assertRestoreFailed(restore());
    }

    @Test
    public void restoreWithoutAnyPurchaseFailsWithoutAskingTheBackend() {
        assertRestoreFailed(restore());
        // With no owned purchase there is nothing to verify, and no request reaches /trade/verify.
        assertTrue(BackendServer.received("/trade/verify").isEmpty());
        assertFalse(VipHelper.getInstance(app).isSubscribed());
    }
}
