// Stand-in for Google Mobile Ads (play-services-ads, the old API this app calls): the ad service is not rebuilt.
// InterstitialAd: no ad is ever filled; loadAd reports onAdFailedToLoad(3) to the AdListener on the main thread.
// isLoaded() is always false and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * An unset ad unit id does not throw here, unlike the SDK.
     */
    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener != null) {
            AdRequest.postNoFill(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public void show() {
    }
}
