/*
 * Wraps the PlayBillingStandIn calls behind the IAB-style API the app uses. startSetup posts one
 * check to the main looper that sets setupDone and subscriptionsSupported, and launchPurchaseFlow
 * refuses to start until that check has passed. queryPurchases and querySkuPrices run at once on
 * the caller's thread, parse each JSON entry and drop any entry that fails to parse. A purchase
 * keeps its request code, item type and listener in fields, then posts handleActivityResult to the
 * main looper with the Intent that PlayBillingStandIn.buy returns; the listener is handed over and
 * cleared once, so each launch reports at most once.
 */
package util.com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.android.ToolboxLog;

/**
 * The app's in-app billing helper (after Google's IAB v3 sample): it talks to the Google Play billing service
 * for setup, owned purchases, the store listing and the purchase flow, whose result comes back through
 * {@link #handleActivityResult(int, int, Intent)}. Listeners hear from it on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own outcomes are negative, which keeps them apart from the service codes 0 and
     * 3 above.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Runnables posted here run on the main looper whatever thread called, which is how callbacks
     * reach the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private boolean subscriptionsSupported;
    /**
     * These three hold the one purchase in flight; a new launch overwrites them, so only the
     * latest launch's result can be matched.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    /** Connects to the billing service; the listener hears the outcome later on the main thread. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A dispose() that runs before this posted check means the listener is never
                // called.
                if (disposed) {
                    return;
                }
                IabResult result;
                if (PlayBillingStandIn.isBillingSupported(ITEM_TYPE_INAPP)) {
                    // Subscriptions are only checked once in-app billing works; otherwise
                    // subscriptionsSupported stays false.
                    subscriptionsSupported = PlayBillingStandIn.isBillingSupported(ITEM_TYPE_SUBS);
                    setupDone = true;
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                } else {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                }
                ToolboxLog.info(TAG, "startSetup: " + result);
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    public boolean isSetupDone() {
        // After dispose() this is false even if setup succeeded, which blocks launchPurchaseFlow.
        return setupDone && !disposed;
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /** The purchases of this item type the user owns. */
    public List<Purchase> queryPurchases(String itemType) {
        List<Purchase> list = new ArrayList<>();
        for (String json : PlayBillingStandIn.getPurchases(itemType)) {
            try {
                // Queried purchases come with no signature, so they get an empty one.
                list.add(new Purchase(itemType, json, ""));
            } catch (JSONException e) {
                // A bad entry is logged and dropped, so the list can be shorter than what the
                // service returned.
                ToolboxLog.error(TAG, "queryPurchases, bad purchase data: " + json);
            }
        }
        return list;
    }

    /** Product id -> price of the products the store lists among these; empty when it lists none. */
    public Map<String, String> querySkuPrices(String itemType, List<String> skus) {
        Map<String, String> prices = new HashMap<>();
        for (String json : PlayBillingStandIn.getSkuDetails(itemType, skus)) {
            try {
                JSONObject details = new JSONObject(json);
                // A missing productId or price throws and skips the entry; a repeated productId
                // keeps the later price.
                prices.put(details.getString("productId"), details.getString("price"));
            } catch (JSONException e) {
                ToolboxLog.error(TAG, "querySkuPrices, bad sku details: " + json);
            }
        }
        return prices;
    }

    /** Starts buying this product; the outcome reaches the listener through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, final int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        // Setup is checked first: when it is not done, the result is 3 even for "subs"; once set
        // up, "subs" without support gives -1009.
        if (!isSetupDone() || (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported)) {
            IabResult result = isSetupDone()
                    ? new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.")
                    : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
            if (listener != null) {
                // This failure is reported at once on the caller's thread, not posted, and leaves
                // any pending purchase's fields untouched.
                listener.onIabPurchaseFinished(result, null);
            }
            return;
        }
        // Stored before buy() so the posted handleActivityResult matches its own request code and
        // listener.
        this.requestCode = requestCode;
        this.purchasingItemType = itemType;
        this.purchaseListener = listener;
        // the purchase screen's answer, handed back as the activity result would be
        final Intent data = PlayBillingStandIn.buy(sku, itemType);
        // A missing RESPONSE_CODE counts as 0 and gives RESULT_OK; any other code gives
        // RESULT_CANCELED, and handleActivityResult then reports that code.
        final int resultCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /** Handles the purchase screen's result; false when it is not the result of this helper's purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means the result was already delivered or dispose() ran, so a repeated
        // result returns false.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a result delivered again from inside the listener
        // is not reported a second time.
        purchaseListener = null;

        // With no Intent the response is -1002; an Intent without RESPONSE_CODE counts as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        Purchase purchase = null;
        IabResult result;
        // Success needs all three: RESULT_OK, response 0 and purchase data present.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                purchase = new Purchase(purchasingItemType, purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else {
            // Example: RESULT_CANCELED with response 0 becomes -1005, and so does RESULT_OK with
            // no purchase data; response 3 stays 3.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_USER_CANCELLED : response,
                    "Purchase not completed.");
        }
        ToolboxLog.info(TAG, "handleActivityResult: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void dispose() {
        // A handleActivityResult already posted still runs, but with purchaseListener null it
        // returns false.
        disposed = true;
        setupDone = false;
        purchaseListener = null;
    }
}
