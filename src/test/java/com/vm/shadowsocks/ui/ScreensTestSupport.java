package com.vm.shadowsocks.ui;

import android.content.Intent;

import com.vm.shadowsocks.VpnTestSupport;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The names the Home tests use; the helpers themselves are VpnTestSupport's. */
public final class ScreensTestSupport {

    /**
     * Holds only static delegates and is never instantiated.
     */
    private ScreensTestSupport() {
    }

    /** Forgets the EventBus subscribers and the forbidden flag. */
    public static void resetStatics() {
        // Drops subscribers left by earlier tests, so one test's events cannot reach another
        // test's screens.
        VpnTestSupport.resetSingleton("de.greenrobot.event.EventBus", "defaultInstance");
        ForbiddenUtil.forbidden = false;
    }

    public static int startBackend() throws IOException {
        return VpnTestSupport.startBackend();
    }

    public static void pointAtNothing() {
        VpnTestSupport.pointAtNothing();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        VpnTestSupport.waitFor(what, condition);
    }

    public static Intent nextStartedActivity() {
        return VpnTestSupport.nextStartedActivity();
    }
}
