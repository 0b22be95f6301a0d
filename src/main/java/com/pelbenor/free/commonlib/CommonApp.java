package com.pelbenor.free.commonlib;

import android.app.Application;
import android.content.Context;

public class CommonApp extends Application {
    protected static CommonApp instance;
    private net.grandcentrix.tray.a_2 preferences;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static CommonApp getInstance() {
        return instance;
    }

    private void initPreferences() {
        this.preferences = new net.grandcentrix.tray.a_2(this);
    }

    public net.grandcentrix.tray.a_2 getPreferences() {
        return this.preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initPreferences();
    }
}
