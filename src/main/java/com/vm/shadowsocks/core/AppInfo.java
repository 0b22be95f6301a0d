/*
 * Holds an installed app's icon, label and package name; each field stays null until its setter
 * runs.
 */
package com.vm.shadowsocks.core;

import android.graphics.drawable.Drawable;

/**
 * An installed app in the per-app proxy list (lineage: dawei101/shadowsocks-android-java).
 */
public class AppInfo {
    /**
     * AppProxyManager saves only the label and package, so entries it reads back from preferences
     * have a null icon.
     */
    private Drawable appIcon;
    private String appLabel;
    private String pkgName;

    public Drawable getAppIcon() {
        return this.appIcon;
    }

    public String getAppLabel() {
        return this.appLabel;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
