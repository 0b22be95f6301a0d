// Stand-in for Google Mobile Ads (play-services-ads, the old API this app calls): the ad service is not rebuilt.
// RewardedVideoAd: got from MobileAds.a(Context); no video is ever filled (see MobileAds).
// a(Context) is destroy(Context), a() is isLoaded(), b() is show(): the app only calls them by these names.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    /** destroy(Context) */
    void a(Context context);

    /** isLoaded(): always false, nothing is ever filled. */
    boolean a();

    /** show() */
    void b();
}
