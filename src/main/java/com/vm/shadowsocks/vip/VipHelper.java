/*
 * Keeps one app-wide subscription state and the list of owned purchases, both fed from the billing
 * service through IabHelper. The constructor queries owned purchases at once with a helper it does
 * not keep. setup later creates the lasting billingHelper, and when its setup succeeds it
 * re-queries, posts IapSetupFinishedEvent, and posts a PurchaseResultEvent only if the state
 * flipped. purchase launches the flow whose listener adds the new purchase and posts the outcome.
 * The purchases list is never edited in place: each writer builds a new list and swaps the
 * volatile reference.
 */
package com.vm.shadowsocks.vip;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.vm.shadowsocks.db.ApiUrls;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import util.android.ToolboxLog;
import util.com.analytics.events.EventTracker;
import util.com.android.vending.billing.IabHelper;
import util.com.android.vending.billing.IabResult;
import util.com.android.vending.billing.Purchase;

/**
 * The user's subscription: one state (subscribed or free) behind isSubscribed/isVip/getVipLevel/getGasLevel,
 * taken from the purchases the Google Play billing service reports (through {@link IabHelper}) and from
 * setSubscribed. Posts {@link IapSetupFinishedEvent} when billing is set up and {@link PurchaseResultEvent}
 * when a purchase ends or the owned purchases change the state.
 */
public class VipHelper {
    private static final String TAG = "VipHelper";
    /**
     * Only this product is bought as a one-time in-app item; every other SKU goes through the
     * subscription flow (see purchase).
     */
    private static final String LIFETIME_SKU = "top_vpn_lifetime";
    /**
     * Request code given to launchPurchaseFlow with every purchase.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    /** Where the last purchase was started from ("vip", "dataout"). */
    public static String lastMessage;

    /**
     * Created lazily by getInstance under the class lock and then kept for the life of the
     * process.
     */
    private static VipHelper instance;

    /** Billing set up (posted once per setup). */
    public static class IapSetupFinishedEvent {
    }

    /** A purchase ended (purchase is null unless it was completed), or the owned purchases changed the state. */
    public static class PurchaseResultEvent {
        public final IabResult result;
        public final Purchase purchase;

        public PurchaseResultEvent(IabResult result, Purchase purchase) {
            this.result = result;
            this.purchase = purchase;
        }
    }

    /**
     * Always an application context (getInstance passes getApplicationContext), so the singleton
     * holds no activity.
     */
    final Context context;
    /**
     * Null until setup runs and null again after release; setup and purchase create it on demand.
     */
    public IabHelper billingHelper;
    /**
     * Written from billing callbacks and setSubscribed, read from any thread; volatile so readers
     * see the latest write.
     */
    private volatile boolean subscribed;
    private volatile List<Purchase> purchases = new ArrayList<>();

    private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            ToolboxLog.info(TAG, "onIabPurchaseFinished, " + result + ", from " + lastMessage);
            // A failed or cancelled flow leaves the state and list untouched, but it is still
            // posted below.
            if (result.isSuccess() && purchase != null) {
                // Copy then swap, so a list already returned by getPurchases is not changed by
                // this class.
                List<Purchase> list = new ArrayList<>(purchases);
                list.add(purchase);
                purchases = list;
                subscribed = true;
            }
            EventBus.getDefault().post(new PurchaseResultEvent(result, purchase));
        }
    };

    public static synchronized VipHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VipHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the instance without creating it; null if getInstance has not run yet.
     */
    static synchronized VipHelper peekInstance() {
        return instance;
    }

    private VipHelper(Context context) {
        this.context = context;
        // billingHelper is still null here, so queryAllPurchases queries through a new helper that
        // is not stored.
        queryAllPurchases();
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isVip() {
        return isSubscribed();
    }

    /** 100 for a subscriber, 0 for a free user. */
    public int getVipLevel() {
        return isSubscribed() ? 100 : 0;
    }

    public int getGasLevel() {
        return getVipLevel();
    }

    /**
     * The value holds only until the next queryAllPurchases, which recomputes it from the owned
     * purchases.
     */
    public void setSubscribed(boolean subscribed) {
        ToolboxLog.info(TAG, "setSubscribed " + subscribed);
        this.subscribed = subscribed;
    }

    public static boolean isLifetimeSku(String sku) {
        return LIFETIME_SKU.equals(sku);
    }

    /** The purchases the billing service reported last. */
    public List<Purchase> getPurchases() {
        return purchases;
    }

    /** Asks the billing service for every owned purchase (subscriptions and in-app items); sets the state from them. */
    public List<Purchase> queryAllPurchases() {
        // Uses the current helper when there is one; before setup, for example from the
        // constructor, a new unstored helper does the query.
        IabHelper helper = billingHelper != null ? billingHelper : new IabHelper();
        List<Purchase> list = new ArrayList<>(helper.queryPurchases(IabHelper.ITEM_TYPE_SUBS));
        list.addAll(helper.queryPurchases(IabHelper.ITEM_TYPE_INAPP));
        purchases = list;
        // Any owned purchase counts as subscribed, whether it is a subscription or the lifetime
        // item; an empty result makes the user free.
        subscribed = !list.isEmpty();
        ToolboxLog.info(TAG, "queryAllPurchases: " + list.size() + ", subscribed=" + subscribed);
        return list;
    }

    /** Sends the purchases to the backend's trade verification, in the background. */
    public void uploadPurchases(final List<Purchase> list) {
        // The post runs off the calling thread, so this may be called from the main thread; the
        // server's status is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdProvider idProvider = new AdvertisingIdProvider(context);
                JSONObject json = idProvider.buildPurchaseJson(list);
                if (json != null) {
                    idProvider.postToServer(ApiUrls.getTradeVerifyUrl(), json, false, new AdvertisingIdProvider.RestoreCallback() {
                        @Override
                        public void callback(AdvertisingIdProvider.RestoreEvent e) {
                            ToolboxLog.info(TAG, "uploadPurchases, status=" + e.status);
                        }
                    });
                }
            }
        }, "VipHelper-upload").start();
    }

    /**
     * The context argument is not read; both entry points go through setup, and only this one
     * passes a listener.
     */
    public void init(Context context, IabHelper.OnIabSetupFinishedListener listener) {
        setup(listener);
    }

    public void setupBilling(Context context, String tag) {
        ToolboxLog.info(TAG, "setupBilling, from " + tag);
        setup(null);
    }

    private void setup(final IabHelper.OnIabSetupFinishedListener listener) {
        if (billingHelper == null) {
            billingHelper = new IabHelper();
        } else if (billingHelper.isSetupDone()) {
            return;
        }
        // Captured so the callback can tell whether release or a later setup has replaced
        // billingHelper in the meantime.
        final IabHelper helper = billingHelper;
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A result from a helper that is no longer current changes no state, but the
                // listener still receives it.
                if (result.isSuccess() && helper == billingHelper) {
                    // Example: the user is free at startup and the query finds one subscription,
                    // so the state goes from false to true and a PurchaseResultEvent follows the
                    // setup event. With no change, only the setup event is posted.
                    boolean wasSubscribed = subscribed;
                    List<Purchase> list = queryAllPurchases();
                    EventBus.getDefault().post(new IapSetupFinishedEvent());
                    if (subscribed != wasSubscribed) {
                        // The event carries the first owned purchase, or null when the state
                        // dropped to free.
                        EventBus.getDefault().post(new PurchaseResultEvent(result, list.isEmpty() ? null : list.get(0)));
                    }
                }
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    public boolean isBillingReady() {
        return billingHelper != null && billingHelper.isSetupDone();
    }

    public IabHelper getIabHelper() {
        return billingHelper;
    }

    public boolean isSubscriptionsSupported() {
        return billingHelper != null && billingHelper.subscriptionsSupported();
    }

    /** Buys this product; the outcome is posted as a PurchaseResultEvent. */
    public void purchase(Activity activity, String sku) {
        // Creates and starts a helper when none exists, so the call below has one to use.
        if (billingHelper == null) {
            setup(null);
        }
        // The lifetime SKU is bought as an in-app item and any other as a subscription; the
        // outcome arrives at purchaseListener.
        billingHelper.launchPurchaseFlow(activity, sku,
                isLifetimeSku(sku) ? IabHelper.ITEM_TYPE_INAPP : IabHelper.ITEM_TYPE_SUBS, REQUEST_CODE_PURCHASE, purchaseListener);
    }

    public void reportPurchaseNotSupported(Activity activity, String src) {
        ToolboxLog.info(TAG, "purchase not supported, from " + src);
        EventTracker.logEvent(activity, "VIP_purchase_not_supported", src);
    }

    /**
     * Nulling the helper makes a pending setup callback stale (see setup) and lets the next setup
     * create a new helper.
     */
    public void release(Context context) {
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    public static void showRewardFailedDialog(Activity activity, Runnable onOk) {
        showDialog(activity, R.string.vip_reward_fail_title, R.string.vip_reward_fail_content, onOk);
    }

    public static void showRewardSuccessDialog(Activity activity, Runnable onOk) {
        showDialog(activity, R.string.vip_reward_success_title, R.string.vip_reward_success_content, onOk);
    }

    private static void showDialog(Activity activity, int title, int content, final Runnable onOk) {
        // A missing or finishing activity can't host a dialog, so nothing is shown and onOk never
        // runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(R.string.btn_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // onOk is optional; only the positive button runs it.
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                })
                .show();
    }
}
