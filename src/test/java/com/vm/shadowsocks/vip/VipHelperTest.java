/*
 * Exercises the VipHelper singleton against PlayBillingStandIn: billing setup through init, a
 * purchase attempt before setup, purchases placed in the store by the test, and the reward-failed
 * dialog. Results arrive as events collected by VpnTestSupport.Events. idle() runs the queued work
 * so that setup and its events have finished before the asserts.
 */
package com.vm.shadowsocks.vip;

import static com.vm.shadowsocks.VpnTestSupport.idle;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.PlayBillingStandIn;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.notifier.Notifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import util.com.android.vending.billing.IabHelper;

/** The subscription state from the billing stand-in's purchases (unpaid unless a test sets one), and its events. */
@RunWith(RobolectricTestRunner.class)
public class VipHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VpnTestSupport.Events events = new VpnTestSupport.Events();

    @Test
    public void freeByDefault() {
        VipHelper vip = VipHelper.getInstance(app);
        // init starts billing setup; idle() lets it finish and post its single
        // IapSetupFinishedEvent.
        vip.init(app, null);
        idle();
        assertTrue(vip.isBillingReady());
        assertEquals(1, events.of(VipHelper.IapSetupFinishedEvent.class).size());
        assertTrue(events.of(VipHelper.PurchaseResultEvent.class).isEmpty());
        assertFalse(vip.isSubscribed());
        assertFalse(vip.isVip());
        // A free user has gas level 0, and the notifier uses the plain app name.
        assertEquals(0, vip.getGasLevel());
        assertEquals(app.getString(R.string.app_name), Notifier.getAppName(app));
    }

    @Test
    public void purchaseBeforeBillingIsSetUpFails() {
        VipHelper vip = VipHelper.getInstance(app);
        // There is no init in this test, so billing is not set up. The purchase fails with
        // BILLING_UNAVAILABLE, and its event is already there without any idle().
        vip.purchase(Robolectric.buildActivity(Activity.class).setup().get(), "top_vpn_month");
        List<VipHelper.PurchaseResultEvent> results = events.of(VipHelper.PurchaseResultEvent.class);
        assertEquals(1, results.size());
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, results.get(0).result.getResponse());
        assertFalse(vip.isSubscribed());
    }

    @Test
    public void aPurchaseSetByTheTestMakesTheUserVip() {
        VpnTestSupport.ownPurchase("token-1");
        VipHelper vip = VipHelper.getInstance(app);
        assertTrue(vip.isSubscribed());
        assertTrue(vip.isVip());
        // A subscription gives VIP level and gas level 100 and switches the notifier to the Pro
        // name.
        assertEquals(100, vip.getVipLevel());
        assertEquals(100, vip.getGasLevel());
        assertEquals("token-1", vip.getPurchases().get(0).getToken());
        assertEquals(app.getString(R.string.app_name_pro), Notifier.getAppName(app));
    }

    @Test
    public void aPurchaseFoundAtBillingSetupIsPostedToTheScreens() {
        VipHelper vip = VipHelper.getInstance(app);
        assertFalse(vip.isSubscribed());
        PlayBillingStandIn.addPurchase(IabHelper.ITEM_TYPE_SUBS, "top_vpn_month", "token-2");
        // The purchase is added first, so init's setup finds it, marks the user subscribed and
        // posts a PurchaseResultEvent carrying its sku.
        vip.init(app, null);
        idle();
        assertTrue(vip.isSubscribed());
        assertEquals("top_vpn_month", events.first(VipHelper.PurchaseResultEvent.class).purchase.getSku());

        // the restore verdict "not subscribed" and a later query follow the same state
        vip.setSubscribed(false);
        assertEquals(0, vip.getGasLevel());
        vip.queryAllPurchases();
        assertEquals(100, vip.getGasLevel());
    }

    @Test
    public void theRewardFailedDialogRunsItsActionOnOk() {
        boolean[] ran = {false};
        // The one-element array lets the lambda record that it ran.
        VipHelper.showRewardFailedDialog(Robolectric.buildActivity(Activity.class).setup().get(), () -> ran[0] = true);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.vip_reward_fail_content), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The action is checked only after idle() has run the work the click queued.
        idle();
        assertTrue(ran[0]);
    }
}
