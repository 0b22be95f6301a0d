/*
 * Keeps the apps chosen to go through the proxy and saves them as a JSON array of {label, pkg}
 * objects in private shared preferences. The constructor loads the saved list and stores itself in
 * the static Instance. addProxyApp copies a matching entry from mlistAppInfo and removeProxyApp
 * drops one; both then rewrite the whole list. Lookups compare package names only, so entries
 * restored from storage match the ones added later.
 */
package com.vm.shadowsocks.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-app proxy list (lineage: dawei101/shadowsocks-android-java): {@link #mlistAppInfo} holds the apps a
 * list screen shows, {@link #proxyAppInfo} the apps chosen to go through the proxy, kept in the prefs file
 * "shadowsocksProxyUrl" under "PROXY_APPS". HomeActivity creates it; ui/AppListAdapter and ui/AppViewHolder
 * read and toggle it.
 */
public class AppProxyManager {
    public static boolean isLollipopOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Every constructor call overwrites this, so the most recently created manager is the one
     * others reach.
     */
    public static AppProxyManager Instance;

    private static final String PREFS_NAME = "shadowsocksProxyUrl";
    private static final String PROXY_APPS = "PROXY_APPS";

    private final Context context;
    public List<AppInfo> mlistAppInfo = new ArrayList<>();
    public List<AppInfo> proxyAppInfo = new ArrayList<>();

    public AppProxyManager(Context context) {
        // Keeps the application context rather than the caller's, since the instance stays
        // reachable through the static field.
        this.context = context.getApplicationContext();
        Instance = this;
        readProxyAppsList();
    }

    public void removeProxyApp(String pkg) {
        for (AppInfo app : this.proxyAppInfo) {
            if (app.getPkgName().equals(pkg)) {
                // The break is needed because removing during a for-each and then iterating on
                // would throw ConcurrentModificationException. Only the first matching entry goes.
                proxyAppInfo.remove(app);
                break;
            }
        }
        writeProxyAppsList();
    }

    public void addProxyApp(String pkg) {
        // A package absent from mlistAppInfo adds nothing, though the list is still rewritten.
        // Nothing checks proxyAppInfo, so adding the same package twice stores it twice.
        for (AppInfo app : this.mlistAppInfo) {
            if (app.getPkgName().equals(pkg)) {
                proxyAppInfo.add(app);
                break;
            }
        }
        writeProxyAppsList();
    }

    public boolean isAppProxy(String pkg) {
        for (AppInfo app : this.proxyAppInfo) {
            if (app.getPkgName().equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    private void readProxyAppsList() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = preferences.getString(PROXY_APPS, "");
        // The list is cleared first, so a missing value leaves it empty. On a parse error the
        // entries read before the bad one stay.
        proxyAppInfo.clear();
        if (saved.isEmpty()) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(saved);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                AppInfo appInfo = new AppInfo();
                appInfo.setAppLabel(object.getString("label"));
                appInfo.setPkgName(object.getString("pkg"));
                proxyAppInfo.add(appInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeProxyAppsList() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (AppInfo app : proxyAppInfo) {
                JSONObject object = new JSONObject();
                object.put("label", app.getAppLabel());
                object.put("pkg", app.getPkgName());
                jsonArray.put(object);
            }
            // apply() commits to memory at once and writes to disk in the background.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PROXY_APPS, jsonArray.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
