/*
 * Parses one purchase's JSON into its product id and token, and keeps the item type and raw JSON
 * for toString. Malformed JSON makes the constructor throw JSONException.
 */
package util.com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the Google Play billing service reports (IAB v3): its item type, product id and purchase token.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String token;
    private final String originalJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.sku = json.optString("productId");
        // "token" is used if present, else "purchaseToken"; with neither, optString yields an
        // empty string.
        this.token = json.optString("token", json.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
