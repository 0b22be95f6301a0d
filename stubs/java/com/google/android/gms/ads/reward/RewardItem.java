// Stand-in for Google Mobile Ads (play-services-ads, the old API this app calls): the ad service is not rebuilt.
// RewardItem: the reward of a watched video; the app only holds it.
package com.google.android.gms.ads.reward;

/**
 * Unlike the SDK's RewardItem, no getType or getAmount is declared.
 */
public interface RewardItem {
}
