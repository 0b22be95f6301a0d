package com.vm.shadowsocks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Every test's application (robolectric.properties): the app's own App, started after the static state an earlier
 * test left is cleared, as in a fresh process. The uncaught-exception handler in place before App starts records
 * what App's crash handler passes on.
 */
public class VpnTestApp extends App {

    public static final List<Throwable> passedOn = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        VpnTestSupport.reset();
        passedOn.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            passedOn.add(throwable);
            throwable.printStackTrace();
        });
        super.attachBaseContext(base);
    }
}
