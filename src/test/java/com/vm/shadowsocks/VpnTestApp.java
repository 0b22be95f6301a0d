package com.vm.shadowsocks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * Every test's application (robolectric.properties): the app's own App, started after the static state an earlier
 * test left is cleared, as in a fresh process. The uncaught-exception handler in place before App starts records
 * what App's crash handler passes on, and the analytics log as it stood then (the platform's handler ends the process).
 */
public class VpnTestApp extends App {

    public static final List<Throwable> passedOn = new ArrayList<>();
    public static final List<String> loggedWhenPassedOn = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before super.attachBaseContext, so App starts on cleared static state.
        VpnTestSupport.reset();
        passedOn.clear();
        loggedWhenPassedOn.clear();
        // Installed before App, so App's crash handler finds this one as the handler to pass
        // exceptions to. It records them instead of ending the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            passedOn.add(throwable);
            // A copy of the log taken at that moment, not a live view.
            ShadowLog.getLogsForTag("EventTracker").forEach(log -> loggedWhenPassedOn.add(log.msg));
            throwable.printStackTrace();
        });
        super.attachBaseContext(base);
    }
}
