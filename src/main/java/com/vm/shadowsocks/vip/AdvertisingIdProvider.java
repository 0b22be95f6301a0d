package com.vm.shadowsocks.vip;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import util.android.ToolboxLog;
import util.com.android.vending.billing.Purchase;

/**
 * The device's advertising id (the "gaid" every API request sends) and the trade verification of purchases
 * with the backend (restore).
 */
public class AdvertisingIdProvider {
    private static final String TAG = "AdvertisingIdProvider";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** The answer of the backend's trade verification: status 1 = the purchase is valid (restored), 0 = not. */
    public static class RestoreEvent {
        public int status;

        public RestoreEvent(int status) {
            this.status = status;
        }
    }

    public interface RestoreCallback {
        void callback(RestoreEvent e);
    }

    private final Context context;

    public AdvertisingIdProvider(Context context) {
        this.context = context;
    }

    /** The Google advertising id. It comes from Google Play services, which this build does not have: empty, as on a phone without them. */
    public String getAdvertisingId() {
        return "";
    }

    /**
     * Same value as getAdvertisingId.
     */
    public String getId() {
        return getAdvertisingId();
    }

    /** {gaid, package, purchases: [{sku, token, type}]}, or null when it can't be built. */
    public JSONObject buildPurchaseJson(List<Purchase> purchases) {
        try {
            JSONArray array = new JSONArray();
            // purchases must not be null. Only JSONException is caught, and it turns into null.
            for (Purchase p : purchases) {
                JSONObject item = new JSONObject();
                item.put("sku", p.getSku());
                item.put("token", p.getToken());
                item.put("type", p.getItemType());
                array.put(item);
            }
            JSONObject json = new JSONObject();
            json.put("gaid", getAdvertisingId());
            json.put("package", context.getPackageName());
            json.put("purchases", array);
            return json;
        } catch (JSONException e) {
            ToolboxLog.error(TAG, "buildPurchaseJson: " + e);
            return null;
        }
    }

    /**
     * POSTs the purchases (with "restore": restore) to the backend and, before returning, gives the callback
     * RestoreEvent(1) when the backend answers HTTP 200 with "valid": true, else RestoreEvent(0).
     */
    public void postToServer(String url, JSONObject json, boolean restore, RestoreCallback callback) {
        int status = 0;
        try {
            // Adds "restore" to the caller's object, which keeps it afterwards.
            json.put("restore", restore);
            // Connect, write and read are each limited to 10 s. execute() blocks, so this must not
            // be called on the main thread.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json.toString())).build();
            Response response = client.newCall(request).execute();
            try {
                // Read before the close in finally; the body can be read only once.
                String body = response.body() != null ? response.body().string() : "";
                ToolboxLog.info(TAG, "postToServer, code=" + response.code() + ", body=" + body);
                // A non-200 code, or a body that isn't a JSON object or lacks "valid": true,
                // leaves status 0.
                if (response.code() == 200 && new JSONObject(body).optBoolean("valid")) {
                    status = 1;
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Any failure, including a network error or a null json, also ends in status 0. The
            // callback still runs once, on the calling thread.
            ToolboxLog.error(TAG, "postToServer: " + e);
        }
        if (callback != null) {
            callback.callback(new RestoreEvent(status));
        }
    }
}
