package com.vm.shadowsocks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own App, started after the static singletons an earlier test left behind (Notifier, stores,
 * engine state) are cleared, so each test starts the app as a fresh process would. The uncaught-exception
 * handler in place before App starts records what reaches it (App's crash handler passes exceptions on to it) and prints it.
 */
public class VpnTestApp extends App {

    public static final List<Throwable> passedOn = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        VpnTestSupport.resetVpnState();
        passedOn.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            passedOn.add(throwable);
            throwable.printStackTrace();
        });
        super.attachBaseContext(base);
    }
}
