package com.vm.shadowsocks.vip;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.PlayBillingStandIn;
import com.google.gson.JsonObject;
import com.pelbenor.free.R;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.server.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import de.greenrobot.event.EventBus;
import util.com.android.vending.billing.IabHelper;
import util.com.android.vending.billing.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Restore (trade verification) against the backend stand-in, for a token it knows and one it doesn't. */
@RunWith(RobolectricTestRunner.class)
public class VipRestoreTest {
    private static final String KNOWN_TOKEN = "token-known-to-the-backend";
    private static final String UNKNOWN_TOKEN = "token-the-backend-never-saw";

    private Application app;
    private BillingTestSupport.Collector collector;
    private ActivityController<VipActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn.clearPurchases();
        BillingTestSupport.resetVipHelper();
        BackendServer.start();
        ApiUrls.setHost(BackendServer.hostPort());
        BackendServer.addValidToken(KNOWN_TOKEN);
        collector = new BillingTestSupport.Collector();
        EventBus.getDefault().register(collector);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(collector);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        BackendServer.stop();
        PlayBillingStandIn.clearPurchases();
    }

    private static List<Purchase> purchaseWithToken(String token) throws Exception {
        JSONObject json = new JSONObject().put("productId", "top_vpn_year").put("purchaseToken", token);
        return Collections.singletonList(new Purchase(IabHelper.ITEM_TYPE_SUBS, json.toString(), ""));
    }

    private static int verify(AdvertisingIdProvider provider, List<Purchase> purchases) {
        final int[] status = {-1};
        provider.postToServer(ApiUrls.getTradeVerifyUrl(), provider.buildPurchaseJson(purchases), true,
                new AdvertisingIdProvider.RestoreCallback() {
                    @Override
                    public void callback(AdvertisingIdProvider.RestoreEvent e) {
                        status[0] = e.status;
                    }
                });
        return status[0];   // the callback has run before postToServer returns
    }

    @Test
    public void tradeVerifyAnswersKnownAndUnknownTokens() throws Exception {
        AdvertisingIdProvider provider = new AdvertisingIdProvider(app);
        assertEquals(1, verify(provider, purchaseWithToken(KNOWN_TOKEN)));
        assertEquals(0, verify(provider, purchaseWithToken(UNKNOWN_TOKEN)));

        List<JsonObject> received = BackendServer.received("/trade/verify");
        assertEquals(2, received.size());
        JsonObject first = received.get(0);
        assertEquals("", first.get("gaid").getAsString());
        assertEquals(app.getPackageName(), first.get("package").getAsString());
        assertTrue(first.get("restore").getAsBoolean());
        JsonObject purchase = first.getAsJsonArray("purchases").get(0).getAsJsonObject();
        assertEquals(KNOWN_TOKEN, purchase.get("token").getAsString());
        assertEquals("top_vpn_year", purchase.get("sku").getAsString());
        assertEquals("subs", purchase.get("type").getAsString());
    }

    @Test
    public void tradeVerifyFailsWhenTheBackendIsDown() throws Exception {
        AdvertisingIdProvider provider = new AdvertisingIdProvider(app);
        BackendServer.stop();
        assertEquals(0, verify(provider, purchaseWithToken(KNOWN_TOKEN)));
    }

    private VipActivity openVipScreenAndRestore() throws Exception {
        controller = Robolectric.buildActivity(VipActivity.class).setup();
        final VipActivity activity = controller.get();
        BillingTestSupport.waitFor("the plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.purchase_layout).getVisibility() == View.VISIBLE;
            }
        });
        activity.findViewById(R.id.restore_container).performClick();
        BillingTestSupport.waitFor("the restore result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof MaterialDialog && dialog.isShowing();
            }
        });
        return activity;
    }

    private String title(MaterialDialog dialog) {
        return dialog.getTitleView().getText().toString();
    }

    @Test
    public void restoreOfAKnownPurchaseMakesTheUserVipAndClosesTheScreen() throws Exception {
        PlayBillingStandIn.addPurchase(IabHelper.ITEM_TYPE_SUBS, "top_vpn_year", KNOWN_TOKEN);

        VipActivity activity = openVipScreenAndRestore();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ip_restore_purchase_suc_title), title(dialog));
        assertEquals(KNOWN_TOKEN, BackendServer.received("/trade/verify").get(0)
                .getAsJsonArray("purchases").get(0).getAsJsonObject().get("token").getAsString());
        assertEquals(KNOWN_TOKEN, PreferenceStore.getInstance(app).getString2("purchase_token", null));

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        List<AdvertisingIdProvider.RestoreEvent> restored = collector.of(AdvertisingIdProvider.RestoreEvent.class);
        assertEquals(1, restored.size());
        assertEquals(1, restored.get(0).status);
        assertTrue(activity.isFinishing());
        assertTrue(VipHelper.getInstance(app).isSubscribed());
    }

    @Test
    public void restoreOfAnUnknownPurchaseFailsAndOffersSupport() throws Exception {
        PlayBillingStandIn.addPurchase(IabHelper.ITEM_TYPE_SUBS, "top_vpn_year", UNKNOWN_TOKEN);

        VipActivity activity = openVipScreenAndRestore();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.vip_restore_purchase_fail_title), title(dialog));
        assertEquals(app.getString(R.string.support), dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        assertEquals(1, BackendServer.received("/trade/verify").size());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(collector.of(AdvertisingIdProvider.RestoreEvent.class).isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restoreWithoutAnyPurchaseFailsWithoutAskingTheBackend() throws Exception {
        VipActivity activity = openVipScreenAndRestore();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.vip_restore_purchase_fail_title), title(dialog));
        assertTrue(BackendServer.received("/trade/verify").isEmpty());
        assertFalse(activity.isFinishing());
        assertFalse(VipHelper.getInstance(app).isSubscribed());
    }
}
