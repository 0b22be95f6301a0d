/*
 * Loads and shows three kinds of AdMob ads through one process-wide instance: native ads built
 * with a shared AdLoader.Builder, a full-screen interstitial, and a rewarded video wrapped by
 * RewardedVideoManager. Each load path registers callbacks that store the loaded ad in a field,
 * record an analytics event and pass events on to a caller-supplied listener. Clicking a native ad
 * starts a fresh native load, and closing an interstitial or rewarded video starts the next load,
 * so a new ad is usually being prepared after one is used. Interstitial and rewarded loads are
 * skipped for subscribers, and the interstitialLoading and interstitialShowed flags decide when a
 * new interstitial request may start.
 */
package com.vm.shadowsocks.ad;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelbenor.free.R;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipHelper;
import util.TimeGate;
import util.android.ToolboxLog;
import util.com.analytics.events.EventTracker;

public class AdManager2 {
    /**
     * Single shared instance, created lazily by getInstance; it keeps the Context passed on that
     * first call.
     */
    private static AdManager2 INSTANCE;
    public RewardedVideoManager rewardedVideo;
    /**
     * Created once and reused by both native load paths. Each call registers its own ad-type
     * handlers and listener on this same builder before building a loader, so the most recent
     * caller's handlers apply to later builds.
     */
    private AdLoader.Builder adLoader;
    private Context context;
    /**
     * Most recently loaded native ad, replaced by every successful native load from either path.
     */
    public NativeAdHolder nativeAd;
    /**
     * Receives the clicks, failures and impressions that loadNativeAd passes on; release sets it
     * to null.
     */
    public AdListener nativeAdListener;

    private InterstitialAd interstitial;
    /**
     * True from the moment a request is sent until it loads or fails, so loadInterstitial does not
     * start a second request in the meantime.
     */
    private boolean interstitialLoading = false;
    /**
     * Starts true so the first loadInterstitialIfAllowed call loads at once. It is set false when
     * an ad loads and true again when that ad is shown.
     */
    private boolean interstitialShowed = true;
    /**
     * Chooses which click event the loadNativeAdWithListener click handler records: 0 records the
     * disconnect event, 1 records the home gift event, and any other value records none.
     */
    public static int adType = 0;


    private AdManager2(Context context) {
        this.context = context;
        rewardedVideo = new RewardedVideoManager(context);
    }

    /**
     * Not synchronized. The first Context given is kept for the life of the instance, and Context
     * arguments on later calls are ignored.
     */
    public static AdManager2 getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AdManager2(context);
        }
        return INSTANCE;
    }

    /**
     * Result handler for loadNativeAd: stores the ad in a new holder and records the loaded event.
     * Any Throwable is printed instead of propagating out of the ad callback.
     */
    private void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
        try {
            ToolboxLog.info("Admob", "AD::AM::disconnect::onAppInstallAdLoaded");
            nativeAd = new NativeAdHolder(nativeAppInstallAd);
            EventTracker.track(getContext(), "AD_V1_disconnect_loaded");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    private void onContentAdLoaded(NativeContentAd nativeAppContentAd) {
        try {
            ToolboxLog.info("Admob", "AD::AM::disconnect::onContentAdLoaded");
            nativeAd = new NativeAdHolder(nativeAppContentAd);
            EventTracker.track(getContext(), "AD_V1_disconnect_loaded");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Does the same as onAppInstallAdLoaded, and also hands the ad to the callback given to
     * loadNativeAdWithListener when that callback is non-null.
     */
    private void loadAppInstallAd(NativeAdCallback nativeAdCallback, NativeAppInstallAd nativeAppInstallAd) {
        try {
            ToolboxLog.info("Admob", "AD::AM::disconnect::loadNativeAppInstalledNoYes, onAppInstallAdLoaded");
            nativeAd = new NativeAdHolder(nativeAppInstallAd);
            EventTracker.track(getContext(), "AD_V1_disconnect_loaded");
            if (nativeAdCallback != null) {
                ToolboxLog.info("Admob", "disconnect::loadNativeAppInstalledNoYes, onAppInstallAdLoaded");
                nativeAdCallback.onNativeAdLoaded(nativeAppInstallAd);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Content-ad counterpart of loadAppInstallAd, with the same storing, tracking and callback
     * steps.
     */
    private void loadContentAd(NativeAdCallback nativeAdCallback, NativeContentAd nativeAppContentAd) {
        try {
            ToolboxLog.info("Admob", "AD::AM::disconnect::loadNativeAppInstalledNoYes, onContentAdLoaded");
            nativeAd = new NativeAdHolder(nativeAppContentAd);
            EventTracker.track(getContext(), "AD_V1_disconnect_loaded");
            if (nativeAdCallback != null) {
                ToolboxLog.info("Admob", "disconnect::loadNativeAppInstalledNoYes onContentAdLoaded ");
                nativeAdCallback.onNativeAdLoaded(nativeAppContentAd);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private Context getContext() {
        return context;
    }

    /**
     * Requests a rewarded video only when the user is not subscribed and TrafficHelper reports a
     * click count above zero. For example, a count of 0 logs and skips the load.
     */
    public void loadRewardedAd() {
        ToolboxLog.info("Admob", "ANR::REWARD::loadRewardedAd, isSubscribed=" + VipHelper.getInstance(getContext()).isSubscribed());
        if (!VipHelper.getInstance(getContext()).isSubscribed()) {
            ToolboxLog.info("Admob", "ANR::REWARD::loadRewardedAd, videoCount=" + TrafficHelper.getInstance(getContext()).getClickCount());
            if (TrafficHelper.getInstance(getContext()).getClickCount() > 0) {
                rewardedVideo.load();
                ToolboxLog.info("Admob", "ANR::REWARD::loadRewardedAd end");
            } else {
                ToolboxLog.info("Admob", "ANR::REWARD::loadRewardedAd 3");
            }
        } else {
            ToolboxLog.info("Admob", "ANR::REWARD::loadRewardedAd 2");
        }
    }

    /**
     * For non-subscribers, loads an interstitial when the last loaded one has been shown, or when
     * TimeGate reports that an hour (60 * 60 * 1000 ms) has elapsed under its key.
     * loadInterstitial's own in-flight check still applies after this.
     */
    public void loadInterstitialIfAllowed(Context context, View actionView) {
        if (!VipHelper.getInstance(getContext()).isSubscribed()) {
            ToolboxLog.info("Admob", "ANR::INTER::onCreate, mInterstitialShowed=" + interstitialShowed);
            if (interstitialShowed || TimeGate.hasElapsed(getContext(), "Admob_loadInterstitial20190402", 60 * 60 * 1000)) {
                loadInterstitial();
            }
        }
    }


    /**
     * Loads one native ad and reports to the given callback and listener; either may be null.
     * These handlers stay on the shared builder, so a later loadNativeAd call replaces them for
     * future builds.
     */
    public void loadNativeAdWithListener(NativeAdCallback nativeAdCallback, AdListener listener) {
        ToolboxLog.info("Admob", "AD::AM::disconnect::loadNativeAppInstalledNoYes");
        try {
            EventTracker.track(getContext(), "AD_V1_disconnect_load");
            if (adLoader == null){
                adLoader = new AdLoader.Builder(getContext(), getContext().getString(R.string.admob_ad_unit_id));
            }

            adLoader.forAppInstallAd((NativeAppInstallAd nativeAppInstallAd) -> {
                loadAppInstallAd(nativeAdCallback, nativeAppInstallAd);
            });
            adLoader.forContentAd((NativeContentAd nativeAppContentAd) -> {
                loadContentAd(nativeAdCallback, nativeAppContentAd);
            });

            adLoader.withAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    ToolboxLog.info("Admob", "disconnect::onAdClicked");
                    // Marks the shown ad as clicked and requests a replacement through
                    // loadNativeAd. That call registers its own callback-free handlers on the
                    // shared builder.
                    if (nativeAd != null) {
                        nativeAd.clicked = true;
                        loadNativeAd();
                    }

                    if (adType == 0) {
                        EventTracker.track(getContext(), "AD_V1_disconnect_click_no_yes");
                    } else if (adType == 1) {
                        EventTracker.track(getContext(), "AD_V1_home_gift_click");
                    }

                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    ToolboxLog.info("Admob", "disconnect::onAdFailedToLoad errorCode=" + errorCode);
                    if (listener != null) {
                        listener.onAdFailedToLoad(errorCode);
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    if (listener != null) {
                        listener.onAdImpression();
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }
            });
            // Builds a new loader from the builder's current handlers for each call. Any error in
            // the steps above is caught and printed.
            adLoader.build().loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Creates a fresh InterstitialAd for every request. The early return turns overlapping calls
     * into no-ops while a request is in flight.
     */
    public void loadInterstitial() {
        ToolboxLog.info("Admob", "ANR::INTER::loadInterstitial, mInterstitialLoading=" + interstitialLoading);
        if (interstitialLoading) {
            return;
        }
        EventTracker.track(getContext(), "AD_V1_chaye_load");
        interstitial = new InterstitialAd(getContext());
        interstitial.setAdUnitId(getContext().getString(R.string.admob_ad_unit_id_2));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                ToolboxLog.info("Admob", "ANR::INTER::onAdClosed");
                super.onAdClosed();
                // Closing the shown ad requests the next one at once. interstitialLoading is
                // already false here because onAdLoaded cleared it.
                loadInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Clearing the flag lets a later call try again; no retry is scheduled from here.
                interstitialLoading = false;
                ToolboxLog.info("Admob", "ANR::INTER::onAdFailedToLoad, errorCode=" + errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                EventTracker.track(getContext(), "AD_V1_chaye_click");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialLoading = false;
                // Marks a fresh, unshown ad so that loadInterstitialIfAllowed does not reload
                // until the ad is shown or the hour gate passes.
                interstitialShowed = false;
                EventTracker.track(getContext(), "AD_V1_chaye_loaded");
                ToolboxLog.info("Admob", "ANR::INTER::onAdLoaded, mInterstitialShowed=" + interstitialShowed);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        // Set just before the request goes out; the onAdLoaded and onAdFailedToLoad callbacks
        // clear it.
        interstitialLoading = true;
        interstitial.loadAd(adRequest);
    }

    /**
     * Releases the rewarded video and drops the native listener. The interstitial and native ad
     * fields keep their values.
     */
    public void release(Context context) {

        if (rewardedVideo != null) {
            rewardedVideo.release(context);
        }

        nativeAdListener = null;
    }

    /**
     * Shows the ad only when one has finished loading. Otherwise it only logs, and
     * interstitialShowed keeps its value.
     */
    public void showInterstitial() {
        if (interstitial != null) {
            ToolboxLog.info("Admob", "ANR::INTER::showInterstitial " + interstitial.isLoaded());
        }
        if (interstitial != null && interstitial.isLoaded()) {
            EventTracker.track(getContext(), "AD_V1_chaye_show");
            interstitial.show();
            interstitialShowed = true;
            ToolboxLog.info("Admob", "ANR::INTER::showInterstitial, mInterstitialShowed=" + interstitialShowed);
        } else {
            ToolboxLog.debug("Admob", "showInterstitial The interstitial wasn't loaded yet.");
        }
    }


    /**
     * Returns the ad inside the holder, or null while no native ad has loaded.
     */
    public NativeAd getNativeAd() {
        return nativeAd != null ? nativeAd.nativeAd : null;
    }


    /**
     * Loads a native ad without a load callback. The result is read later through getNativeAd, and
     * events are passed on to nativeAdListener.
     */
    public void loadNativeAd() {
        ToolboxLog.info("Admob", "5550::ANR::disconnect::loadNativeAd");
        EventTracker.track(getContext(), "AD_V1_disconnect_load");
        if (adLoader == null){
            adLoader = new AdLoader.Builder(getContext(), getContext().getString(R.string.admob_ad_unit_id));
        }
        adLoader.forAppInstallAd((NativeAppInstallAd nativeAppInstallAd) -> {
            onAppInstallAdLoaded(nativeAppInstallAd);
        });
        adLoader.forContentAd((NativeContentAd nativeAppContentAd) -> {
            onContentAdLoaded(nativeAppContentAd);
        });

        adLoader.withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                ToolboxLog.info("Admob", "5550::disconnect::onAdClicked");
                if (nativeAd != null) {
                    nativeAd.clicked = true;
                    // Reloading after a click keeps a fresh ad ready. It happens only when an ad
                    // was already stored.
                    loadNativeAd();
                }

                ToolboxLog.info("Admob", "5550::disconnect::onAdClicked, mNativeAdListener=" + nativeAdListener);
                if (nativeAdListener != null) {
                    nativeAdListener.onAdClicked();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ToolboxLog.info("Admob", "5550::disconnect::onAdFailedToLoad errorCode=" + errorCode);
                if (nativeAdListener != null) {
                    nativeAdListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                ToolboxLog.info("Admob", "5550::disconnect::onAdImpression");
                if (nativeAdListener != null) {
                    nativeAdListener.onAdImpression();
                }
            }
        });
        adLoader.build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Receives the loaded ad from loadNativeAdWithListener.
     */
    public interface NativeAdCallback {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /**
     * Wraps the SDK's rewarded video object. load registers a listener that records the reward and
     * passes each event on to an optional external listener, and show plays the ad only once it
     * has loaded.
     */
    public static class RewardedVideoManager {
        private RewardedVideoAd rewardedVideoAd;
        private RewardedVideoAdListener listener;
        /**
         * Set by onRewarded and reset to null when a video opens, so a non-null value means the
         * most recent video granted a reward.
         */
        public RewardItem rewardItem;

        private Context context;


        public RewardedVideoManager(Context context) {
            this.context = context;
        }

        /**
         * Stores the given time in PreferenceStore under the key key_reward_start_time.
         */
        public static void saveRewardStartTime(Context context, long time) {
            PreferenceStore.getInstance(context).putLong("key_reward_start_time", time);
        }

        /**
         * True only when the shared AdManager2's rewarded video is loaded and the click count is
         * above zero. inRewarding is fixed at false, so it never changes the result.
         */
        public static boolean isRewardAvailable(Context context) {
            boolean isLoaded = AdManager2.getInstance(context).rewardedVideo.isLoaded();
            boolean hasVideosLeft = TrafficHelper.getInstance(context).getClickCount() > 0;
            boolean inRewarding = false;
            ToolboxLog.info("RewardedAd", "REWARD::checkReward, isLoaded=" + isLoaded + ", videoCount=" + hasVideosLeft + ", inRewarding=" + inRewarding);
            return isLoaded && hasVideosLeft && !inRewarding;
        }

        private Context getContext() {
            return context;
        }

        public void load() {
            ToolboxLog.info("RewardedAd", "REWARD::load ");
            // Each call fetches the SDK instance and replaces its listener before sending the
            // request.
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewarded(RewardItem reward) {
                    ToolboxLog.info("RewardedAd", "REWARD::load, onRewarded ");
                    rewardItem = reward;
                    if (listener != null) {
                        listener.onRewarded(reward);
                    }
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    ToolboxLog.info("RewardedAd", "REWARD::load, onRewardedVideoAdClosed ");
                    // Closing a video starts the next load, subject to the subscription and
                    // click-count checks in loadRewardedAd.
                    AdManager2.getInstance(getContext()).loadRewardedAd();
                    if (listener != null) {
                        listener.onRewardedVideoAdClosed();
                    }
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    ToolboxLog.info("RewardedAd", "REWARD::load, onRewardedVideoAdFailedToLoad " + errorCode);
                    if (listener != null) {
                        listener.onRewardedVideoAdFailedToLoad(errorCode);
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    ToolboxLog.info("RewardedAd", "REWARD::load, onRewardedVideoAdLeftApplication ");
                    if (listener != null) {
                        listener.onRewardedVideoAdLeftApplication();
                    }
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    ToolboxLog.info("RewardedAd", "REWARD::load, onRewardedVideoAdLoaded ");
                    if (listener != null) {
                        listener.onRewardedVideoAdLoaded();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    ToolboxLog.info("RewardedAd", "REWARD::load, onRewardedVideoAdOpened ");
                    // Clearing here means a reward from an earlier video is not taken as a reward
                    // for this one.
                    rewardItem = null;
                    if (listener != null) {
                        listener.onRewardedVideoAdOpened();
                    }
                }

                @Override
                public void onRewardedVideoCompleted() {
                    ToolboxLog.info("RewardedAd", "REWARD::load, onRewardedVideoCompleted ");
                    if (listener != null) {
                        listener.onRewardedVideoCompleted();
                    }
                }

                @Override
                public void onRewardedVideoStarted() {
                    ToolboxLog.info("RewardedAd", "REWARD::load, onRewardedVideoStarted ");
                    if (listener != null) {
                        listener.onRewardedVideoStarted();
                    }
                }
            });
            rewardedVideoAd.loadAd(getContext().getString(R.string.admob_ad_unit_id_3), new AdRequest.Builder().build());
        }

        /**
         * Detaches the SDK listener, destroys the ad, and drops the external listener.
         */
        public void release(Context context) {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.setRewardedVideoAdListener(null);
                rewardedVideoAd.destroy(context);
            }
            if (listener != null) {
                listener = null;
            }
        }

        public void setListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        /**
         * False until load has been called at least once.
         */
        public boolean isLoaded() {
            return rewardedVideoAd != null ? rewardedVideoAd.isLoaded() : false;
        }

        public void show() {
            ToolboxLog.info("RewardedAd", "REWARD::show, isRewardedVideoLoaded=" + isLoaded());
            if (isLoaded()) {
                rewardedVideoAd.show();
            }
        }
    }


}
