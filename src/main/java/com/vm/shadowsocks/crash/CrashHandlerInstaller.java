/*
 * Logs every uncaught exception as an analytics event, then decides how the crash ends. Once
 * install makes it the default handler, it either waits five seconds and kills its own process
 * when App.isInitialized is set, or checks the top stack frame and message and passes the crash to
 * the captured handler unless it matches one of several library patterns, in which case the crash
 * is swallowed.
 */
package com.vm.shadowsocks.crash;

import android.content.Context;
import android.os.Bundle;

import com.vm.shadowsocks.App;

import util.com.analytics.events.EventTracker;

public class CrashHandlerInstaller implements Thread.UncaughtExceptionHandler {

    private Context context;

    /**
     * Handler given at construction; it receives crashes only on the uninitialized path and only
     * when no pattern matches.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;


    public CrashHandlerInstaller(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    private static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void install() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Bundle bundle = new Bundle();
        // A null throwable logs an empty string, while a throwable whose own message is null
        // stores null under Message.
        bundle.putString("Message", throwable != null ? throwable.getMessage() : "");
        EventTracker.logEvent(getContext(), "App_UncaughtException", bundle);
        // The event is logged before this branch, so both paths report it; on this path the
        // previous handler is never called.
        if (App.isInitialized) {
            pause(5000);
            killProcess();
        } else {
            String stackTrace = null;
            // Only frame zero is compared, so a matching library frame deeper in the trace does
            // not count; a null throwable or empty trace leaves stackTrace null and reaches the
            // previous handler.
            if (throwable != null && throwable.getStackTrace().length > 0) {
                stackTrace = throwable.getStackTrace()[0].toString();
            }
            // Exceptions matching these patterns are not passed on to the previous handler
            if ((stackTrace != null && throwable.getMessage() != null && throwable.getMessage().contains("Results have already been set"))
                    && stackTrace.contains("com.google.android.gms")) {
            } else if (stackTrace != null && stackTrace.contains("com.google.android.gms")) {
            } else if (stackTrace != null && throwable.getMessage() != null && throwable.getMessage().contains("timed out after 10 seconds")) {
            } else if (stackTrace != null && stackTrace.contains("java.lang.Daemons")) {
            } else if (stackTrace != null && stackTrace.contains("org.chromium")) {
            } else if (stackTrace != null && stackTrace.contains("android.support.v4.content.FileProvider")) {
            } else {
                defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }

}
