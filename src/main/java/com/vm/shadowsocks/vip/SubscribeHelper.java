package com.vm.shadowsocks.vip;

import android.content.Context;

import com.pelbenor.free.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.android.ToolboxLog;
import util.com.android.vending.billing.IabHelper;

/**
 * The subscription plans the VIP screen offers: from the store (through the billing helper) when it lists them,
 * else the local plan list shipped as res/raw/subscriptions.json.
 */
public class SubscribeHelper {
    private static final String TAG = "SubscribeHelper";

    /** A plan: product id, price per month, months, discount (%), subType 1 = free trial, the default plan. */
    public static class Subscription {
        public String sku;
        public String price;
        public int monthCount;
        public int priceOff;
        public int subType;
        public boolean isDefault;
    }

    /** The local plans with the store's prices, or null when billing is not set up or the store lists none of them. */
    public List<Subscription> loadSubscriptionsFromServer() {
        // Returns null, not an empty list, in every case where the caller should fall back to the
        // local plans.
        VipHelper vipHelper = VipHelper.peekInstance();
        IabHelper helper = vipHelper == null ? null : vipHelper.billingHelper;
        if (helper == null || !helper.isSetupDone()) {
            return null;
        }
        List<Subscription> local = loadSubscriptionsFromLocal(vipHelper.context);
        List<String> skus = new ArrayList<>();
        for (Subscription s : local) {
            skus.add(s.sku);
        }
        // Only the local skus are asked for, so a plan the store has but the file lacks never
        // shows.
        Map<String, String> prices = helper.querySkuPrices(IabHelper.ITEM_TYPE_SUBS, skus);
        List<Subscription> list = new ArrayList<>();
        for (Subscription s : local) {
            // Plans the store doesn't price are dropped. The rest keep file order and take the
            // store price in place of the local one.
            if (prices.containsKey(s.sku)) {
                s.price = prices.get(s.sku);
                list.add(s);
            }
        }
        ToolboxLog.info(TAG, "loadSubscriptionsFromServer: " + list.size() + " listed by the store");
        return list.isEmpty() ? null : list;
    }

    public List<Subscription> loadSubscriptionsFromLocal(Context context) {
        List<Subscription> list = new ArrayList<>();
        try {
            InputStream in = context.getResources().openRawResource(R.raw.subscriptions);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Subscription s = new Subscription();
                // sku, price and monthCount are required. priceOff and subType default to 0, and
                // isDefault defaults to false.
                s.sku = o.getString("sku");
                s.price = o.getString("price");
                s.monthCount = o.getInt("monthCount");
                s.priceOff = o.optInt("priceOff");
                s.subType = o.optInt("subType");
                s.isDefault = o.optBoolean("isDefault");
                list.add(s);
            }
        } catch (Exception e) {
            // A bad file or a missing field is logged and returns the plans parsed before it:
            // never null, possibly empty.
            ToolboxLog.error(TAG, "loadSubscriptionsFromLocal: " + e);
        }
        return list;
    }
}
