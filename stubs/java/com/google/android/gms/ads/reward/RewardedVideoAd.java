// Stand-in for Google Mobile Ads (play-services-ads, the old API this app calls): the ad service is not rebuilt.
// RewardedVideoAd: got from MobileAds.getRewardedVideoAdInstance(Context); no video is ever filled (see MobileAds).
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    void destroy(Context context);

    /** Always false, nothing is ever filled. */
    boolean isLoaded();

    void show();
}
