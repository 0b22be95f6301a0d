// Stand-in for Google Mobile Ads (play-services-ads, the old API this app calls): the ad service is not rebuilt.
// AdRequest: built and passed to the loaders; it carries nothing.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
    /** The error code the real SDK gives when no ad is available. */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Runs a "no fill" report on the main thread, as the real SDK calls its listeners there. */
    static void postNoFill(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
