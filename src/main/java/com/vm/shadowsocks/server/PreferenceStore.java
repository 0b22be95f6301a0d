/*
 * A process-wide singleton over the app's default SharedPreferences. It stores the last chosen
 * server (id, proxy URLs, host, port, country, name), the VPN protocol, IP lookup results and
 * purchase flags. Each call fetches the default preferences afresh. Every write goes through apply
 * except setVpnProtocol, which commits synchronously. Readers with no stored value fall back to
 * fields of ServerInfo.createLocal() or to fixed defaults.
 */
package com.vm.shadowsocks.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelbenor.free.R;
import com.vm.shadowsocks.db.ServerInfo;
import util.android.ToolboxLog;

public class PreferenceStore {
    private static final String TAG = "PreferenceHelper";
    private static PreferenceStore instance;
    private Context context;

    private PreferenceStore(Context context) {
        // Keeps the application context, which outlives whatever activity passed the first
        // context.
        this.context = context.getApplicationContext();
    }

    public static PreferenceStore getInstance(Context context) {
        // Only the first caller's context is used; contexts passed once the instance exists are
        // ignored.
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    private String getResourceString(int key) {
        return getContext().getResources().getString(key);
    }

    private Context getContext() {
        return this.context;
    }

    public int readLastServerId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Returns -1 when no server id has been stored.
        return prefs.getInt(getContext().getString(R.string.key_last_server_id), -1);
    }

    public void writeLastServerId(int lastServerId) {
        ToolboxLog.info(TAG, "ss::writeLastServerId, id=" + lastServerId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            prefs.edit().putInt(getContext().getString(R.string.key_last_server_id), lastServerId).apply();
        }
    }

    public void writeSsServerUrl(String url) {
        ToolboxLog.info(TAG, "ss::writeProxyUrl " + url);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            prefs.edit().putString(getContext().getString(R.string.key_last_proxy_url), url).apply();
        }
    }

    public void putInt(String key, int value) {
        putIntMode(key, value, true);
    }

    /**
     * When asyn is true, apply updates memory at once and writes to disk in the background. When
     * it is false, commit blocks until the value is written, and its success result is dropped
     * here.
     */
    public void putIntMode(String key, int value, boolean asyn) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            if (asyn) {
                prefs.edit().putInt(key, value).apply();
            } else {
                prefs.edit().putInt(key, value).commit();
            }
        }
    }

    public void putLong(String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public void putString(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public void setVipPurchaseClicked(boolean clicked) {
        // Literal keys with the VipHelper_ prefix; renaming them leaves already stored values
        // under the old keys.
        putBoolean("VipHelper_PurchaseBtnClicked", clicked);
    }

    public int getInt(String key, int def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getLong(key, defaultValue);
    }

    public String getLastProxyUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The fallback URL is built from the local ServerInfo on every call, even when a stored
        // value exists, because Java evaluates the argument first.
        return prefs.getString(getContext().getString(R.string.key_last_proxy_url), ServerInfo.createLocal().getFullUrl());
    }

    public String getString(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(key, defaultValue);
    }

    public void setVpnProtocol(int protocol) {
        // Written with commit, so this call returns only after the protocol is on disk.
        putIntMode("vpn_protocol", protocol, false);
    }

    public void writeOvServerUrl(String proxyUrl) {
        ToolboxLog.info(TAG, "OV::writeOpenVPNProxyUrl, proxyUrl=" + proxyUrl);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            // The OpenVPN URL has its own resource key, separate from the one writeSsServerUrl
            // uses.
            prefs.edit().putString(getContext().getString(R.string.key_last_openvpn_proxy_url), proxyUrl).apply();
        }
    }

    public void setCheckingIp(boolean checking) {
        // Same key that isIpInfoChecking reads, where it defaults to false.
        putBoolean("ipinfo_checking", checking);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs != null) {
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public String readCountry() {
        // Country, host and port keys come from string resources, so changing a resource's text
        // changes where the value is stored.
        return getString(getResourceString(R.string.key_last_country), ServerInfo.createLocal().country);
    }

    public void writeCountry(String country) {
        putString(getResourceString(R.string.key_last_country), country);
    }

    public String getLastHost() {
        String res = getString(getResourceString(R.string.key_last_host), ServerInfo.createLocal().host);
        ToolboxLog.info(TAG, "readLastHost, res=" + res);
        return res;
    }

    public void writeHost(String host) {
        ToolboxLog.info(TAG, "writeLastHost, host=" + host);
        putString(getResourceString(R.string.key_last_host), host);
    }

    public String readPort() {
        return getString(getResourceString(R.string.key_last_port), ServerInfo.createLocal().port);
    }

    public void writePort(String port) {
        putString(getResourceString(R.string.key_last_port), port);
    }

    public String getIpInfoCountry() {
        // An empty string means no IP lookup country has been stored.
        return getString("ipinfo_api_country", "");
    }

    public void setIpCountry(String country) {
        putString("ipinfo_api_country", country);
    }

    public String getIpInfoIp() {
        return getString("ipinfo_api_host", "");
    }

    public void setIpAddress(String ip) {
        putString("ipinfo_api_host", ip);
    }

    public boolean isIpInfoChecking() {
        return getBoolean("ipinfo_checking", false);
    }

    public int getVpnProtocol() {
        // Defaults to 1 when unset, so on a fresh install isProtocolOne is true and
        // isShadowsocksMode is false.
        return getInt("vpn_protocol", 1);
    }

    public boolean isShadowsocksMode() {
        // Only 0 counts as Shadowsocks; a value other than 0 or 1 makes both checks false.
        return getVpnProtocol() == 0;
    }

    public boolean isProtocolOne() {
        return getVpnProtocol() == 1;
    }

    public void setServerName(String name) {
        // Uses a literal key, unlike the host, port and country keys, which come from resources.
        putString("key_last_server_name", name);
    }

    public void setLifetime(boolean lifetime) {
        putBoolean("VipHelper_lifetime", lifetime);
    }
}
