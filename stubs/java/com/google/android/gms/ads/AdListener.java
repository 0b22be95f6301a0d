// Stand-in for Google Mobile Ads (play-services-ads, the old API this app calls): the ad service is not rebuilt.
// AdListener: the callbacks the app overrides; every load reports "no fill" through onAdFailedToLoad(3).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
