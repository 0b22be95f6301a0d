// STAND-IN for the Google Play billing service (com.android.vending.billing.IInAppBillingService, which Google
// Play provides on a phone) that the app's util.com.android.vending.billing.IabHelper talks to. Google Play is not
// rebuilt. This stand-in answers as Play does for a user who has paid for nothing: billing (in-app items and
// subscriptions) is supported, no purchase is owned, the store lists no products, and every purchase attempt ends
// "not completed" (RESPONSE_CODE 1, the buyer left the purchase screen). Only a test's own call to addPurchase
// gives it a purchase: no key, setting, date or app start does.
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class PlayBillingStandIn {

    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // owned purchases: {item type, purchase JSON as Play's INAPP_PURCHASE_DATA_LIST holds it}
    private static final List<String[]> owned = new ArrayList<>();

    private PlayBillingStandIn() {
    }

    /** isBillingSupported(3, package, type): "inapp" and "subs" are both supported. */
    public static boolean isBillingSupported(String itemType) {
        // The type is ignored, so every type reads as supported, while Play answers only for
        // "inapp" and "subs".
        return true;
    }

    /** getPurchases(3, package, type, null): the purchase JSON of each owned purchase of this type. */
    public static synchronized List<String> getPurchases(String itemType) {
        List<String> list = new ArrayList<>();
        for (String[] p : owned) {
            if (p[0].equals(itemType)) {
                list.add(p[1]);
            }
        }
        return list;
    }

    /** getSkuDetails(3, package, type, skus): the store listing of these products. There is no store: none. */
    public static List<String> getSkuDetails(String itemType, List<String> skus) {
        return new ArrayList<>();
    }

    /** What Play's purchase screen hands back for a purchase attempt: always "not completed", no purchase data. */
    public static Intent buy(String sku, String itemType) {
        // The sku and type are ignored, and no purchase data is ever handed back.
        return new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
    }

    /** For tests only: the user owns this purchase (Play's purchase JSON fields). */
    public static synchronized void addPurchase(String itemType, String sku, String token) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.test-" + (owned.size() + 1));
            json.put("packageName", "com.pelbenor.free");
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("autoRenewing", "subs".equals(itemType));
            owned.add(new String[]{itemType, json.toString()});
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests only: the user owns nothing again. */
    public static synchronized void clearPurchases() {
        owned.clear();
    }
}
