/*
 * A singleton that answers configuration lookups. Every getter returns the caller's default, so
 * the three feature switches read true, the free connect duration is 15 minutes converted to
 * milliseconds, and the retry value is 24. The instance is created on the first getInstance call.
 * The constructor runs init inside a catch-all, so a failure there still yields an instance.
 */
package com.vm.shadowsocks.config;

import util.android.ToolboxLog;

public class RemoteConfigHelper {
    private static final String TAG = "RemoteConfigHelper";
    private static RemoteConfigHelper instance;

    private RemoteConfigHelper() {
        try {
            init();
        } catch (Throwable e) {
        }
    }

    public static RemoteConfigHelper getInstance() {
        if (instance == null) {
            instance = new RemoteConfigHelper();
        }
        return instance;
    }

    private void init() {
    }

    // No remote values are held, so the getters hand back the given default.
    public long getLong(String key, long defValue) {
        return defValue;
    }

    public String getString(String key, String defValue) {
        return defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return defValue;
    }

    public void sync() {
    }

    public boolean isAdEnabled() {
        return getBoolean("ad_enabled", true);
    }

    public boolean isIpForbiddenEnabled() {
        return getBoolean("ip_forbidden_enabled", true);
    }

    public boolean isInterstitialEnabled() {
        return getBoolean("interstitial_enabled", true);
    }

    public long getFreeUserConnectDuration() {
        int defaultMinutes = 15;
        long minutes = RemoteConfigHelper.getInstance().getLong("free_user_connect_duration_minutes", defaultMinutes);
        // Converts minutes to milliseconds: the default 15 gives 15 * 60 * 1000 = 900000. The
        // product is a long because minutes is a long.
        long millisecond = minutes * 60 * 1000;
        ToolboxLog.info(TAG, "TIME::getFreeUserConnectDuration minutes=" + minutes + ", millisecond=" + millisecond);
        return millisecond;
    }

    public long getRetryIndexTime() {
        // Returned unconverted (24 by default), unlike the connect duration above, which is scaled
        // to milliseconds.
        return RemoteConfigHelper.getInstance().getLong("retry_index_time_hours", 24);
    }
}
