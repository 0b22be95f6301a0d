/*
 * Application subclass that, when created, stores itself in a static field and builds one Tray
 * AppPreferences store, so other code can reach a global Context and shared preferences through
 * static getters.
 */
package com.pelbenor.free.commonlib;

import android.app.Application;
import android.content.Context;

import net.grandcentrix.tray.AppPreferences;

public class CommonApp extends Application {
    protected static CommonApp instance;
    private AppPreferences preferences;

    /**
     * Works only after onCreate has run: before that, instance is null and this call throws a
     * NullPointerException.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static CommonApp getInstance() {
        return instance;
    }

    private void initPreferences() {
        this.preferences = new AppPreferences(this);
    }

    public AppPreferences getPreferences() {
        return this.preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before initPreferences, so any code reached while building the
        // preferences already finds the singleton.
        instance = this;
        initPreferences();
    }
}
