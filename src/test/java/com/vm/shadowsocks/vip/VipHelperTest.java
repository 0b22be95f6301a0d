package com.vm.shadowsocks.vip;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.PlayBillingStandIn;
import com.pelbenor.free.R;
import com.vm.shadowsocks.notifier.Notifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import util.com.android.vending.billing.IabHelper;
import util.com.android.vending.billing.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipHelperTest {
    private Application app;
    private BillingTestSupport.Collector collector;
    private ActivityController<Activity> activityController;

    @Before
    public void setUp() throws Exception {
        PlayBillingStandIn.clearPurchases();
        BillingTestSupport.resetVipHelper();
        app = RuntimeEnvironment.getApplication();
        collector = new BillingTestSupport.Collector();
        EventBus.getDefault().register(collector);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(collector);
        if (activityController != null) {
            activityController.destroy();
        }
        PlayBillingStandIn.clearPurchases();
    }

    @Test
    public void freeByDefault() {
        VipHelper vip = VipHelper.getInstance(app);
        assertFalse(vip.isSubscribed());
        assertFalse(vip.isVip());
        assertEquals(0, vip.getVipLevel());
        assertEquals(0, vip.getGasLevel());
        assertTrue(vip.getPurchases().isEmpty());
        assertTrue(vip.queryAllPurchases().isEmpty());
        assertEquals(app.getString(R.string.app_name), Notifier.getAppName(app));

        // billing sets up over the stand-in and still finds nothing paid
        vip.init(app, null);
        assertFalse(vip.isBillingReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vip.isBillingReady());
        assertTrue(vip.isSubscriptionsSupported());
        assertEquals(1, collector.of(VipHelper.IapSetupFinishedEvent.class).size());
        assertTrue(collector.of(VipHelper.PurchaseResultEvent.class).isEmpty());
        assertFalse(vip.isSubscribed());
    }

    @Test
    public void purchaseAttemptIsNotCompleted() {
        VipHelper vip = VipHelper.getInstance(app);
        vip.setupBilling(app, "test");
        shadowOf(Looper.getMainLooper()).idle();

        activityController = Robolectric.buildActivity(Activity.class).setup();
        VipHelper.lastMessage = "vip";
        vip.purchase(activityController.get(), "top_vpn_year");
        shadowOf(Looper.getMainLooper()).idle();

        List<VipHelper.PurchaseResultEvent> results = collector.of(VipHelper.PurchaseResultEvent.class);
        assertEquals(1, results.size());
        assertTrue(results.get(0).result.isFailure());
        assertEquals(PlayBillingStandIn.BILLING_RESPONSE_RESULT_USER_CANCELED, results.get(0).result.getResponse());
        assertNull(results.get(0).purchase);
        assertFalse(vip.isSubscribed());
        assertEquals(0, vip.getGasLevel());
        // the purchase screen's result was already handled: a later activity result is not the helper's
        assertFalse(vip.getIabHelper().handleActivityResult(10001, Activity.RESULT_OK, null));
    }

    @Test
    public void purchaseBeforeBillingIsSetUpFails() {
        VipHelper vip = VipHelper.getInstance(app);
        activityController = Robolectric.buildActivity(Activity.class).setup();
        vip.purchase(activityController.get(), "top_vpn_month");

        List<VipHelper.PurchaseResultEvent> results = collector.of(VipHelper.PurchaseResultEvent.class);
        assertEquals(1, results.size());
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, results.get(0).result.getResponse());
        assertFalse(vip.isSubscribed());
    }

    @Test
    public void purchaseSetByTheTestMakesTheUserVip() {
        PlayBillingStandIn.addPurchase(IabHelper.ITEM_TYPE_SUBS, "top_vpn_year", "token-1");

        VipHelper vip = VipHelper.getInstance(app);
        assertTrue(vip.isSubscribed());
        assertTrue(vip.isVip());
        assertEquals(100, vip.getVipLevel());
        assertEquals(100, vip.getGasLevel());
        List<Purchase> purchases = vip.getPurchases();
        assertEquals(1, purchases.size());
        assertEquals("top_vpn_year", purchases.get(0).getSku());
        assertEquals("token-1", purchases.get(0).getToken());
        assertEquals(app.getString(R.string.app_name_pro), Notifier.getAppName(app));
    }

    @Test
    public void purchaseFoundAtBillingSetupIsPostedToTheScreens() {
        VipHelper vip = VipHelper.getInstance(app);
        assertFalse(vip.isSubscribed());

        PlayBillingStandIn.addPurchase(IabHelper.ITEM_TYPE_SUBS, "top_vpn_month", "token-2");
        vip.init(app, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(vip.isSubscribed());
        List<VipHelper.PurchaseResultEvent> results = collector.of(VipHelper.PurchaseResultEvent.class);
        assertEquals(1, results.size());
        assertEquals("top_vpn_month", results.get(0).purchase.getSku());

        // the restore verdict "not subscribed" and a later query follow the same state
        vip.setSubscribed(false);
        assertEquals(0, vip.getGasLevel());
        vip.queryAllPurchases();
        assertEquals(100, vip.getGasLevel());
    }

    @Test
    public void lifetimeSku() {
        assertTrue(VipHelper.isLifetimeSku("top_vpn_lifetime"));
        assertFalse(VipHelper.isLifetimeSku("top_vpn_year"));
        assertFalse(VipHelper.isLifetimeSku(null));
    }

    @Test
    public void advertisingIdIsEmptyWithoutPlayServices() {
        AdvertisingIdProvider provider = new AdvertisingIdProvider(app);
        assertEquals("", provider.getAdvertisingId());
        assertEquals("", provider.getId());
    }

    @Test
    public void rewardDialogsRunTheirActionOnOk() {
        activityController = Robolectric.buildActivity(Activity.class).setup();
        final AtomicInteger ran = new AtomicInteger();
        Runnable onOk = new Runnable() {
            @Override
            public void run() {
                ran.incrementAndGet();
            }
        };

        VipHelper.showRewardSuccessDialog(activityController.get(), onOk);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.vip_reward_success_content), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.get());

        VipHelper.showRewardFailedDialog(activityController.get(), onOk);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.vip_reward_fail_content), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ran.get());
    }
}
