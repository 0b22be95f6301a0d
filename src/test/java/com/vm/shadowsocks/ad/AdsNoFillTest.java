package com.vm.shadowsocks.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelbenor.free.R;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad paths over the no-fill Google Mobile Ads stand-in: a free user goes through the app's no-ad paths
 * (disconnect dialog, gift box, rewarded video, interstitial, native banner), a subscriber gets none of them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsNoFillTest {
    private Application app;
    private ActivityController<Activity> controller;
    private Activity activity;

    /** Records what the ad listeners are told. */
    private final List<String> calls = new ArrayList<>();

    private final AdListener recordingAdListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            calls.add("failed:" + errorCode);
        }

        @Override
        public void onAdLoaded() {
            calls.add("loaded");
        }
    };

    private final RewardedVideoAdListener recordingRewardListener = new RewardedVideoAdListener() {
        @Override
        public void onRewarded(RewardItem reward) {
            calls.add("rewarded");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            calls.add("closed");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            calls.add("video-failed:" + errorCode);
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            calls.add("video-loaded");
        }

        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewardedVideoCompleted() {
        }

        @Override
        public void onRewardedVideoStarted() {
        }
    };

    @Before
    public void setUp() {
        AdsTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AdsTestSupport.resetSingletons();
    }

    private void setSubscribed(boolean subscribed) {
        VipHelper.getInstance(app).setSubscribed(subscribed);
    }

    @Test
    public void freeUserDisconnectGoesThroughTheDialogsPositiveButton() {
        setSubscribed(false);
        final List<Integer> keys = new ArrayList<>();
        DialogInterface.OnKeyListener keyListener = (dialog, which, event) -> {
            keys.add(which);
            dialog.dismiss();
            return true;
        };

        AdDialog adDialog = AdManager.showDialog(activity, keyListener);
        assertNotNull("the disconnect dialog is shown", adDialog);
        assertTrue(adDialog.isShowing());
        DisconnectAdDialog dialog = (DisconnectAdDialog) adDialog;

        // no ad was cached: the dialog shows its default image, and asks for an ad, which is not filled
        assertEquals(View.VISIBLE, dialog.adImage.getVisibility());
        assertNull(dialog.nativeAd);
        AdsTestSupport.idleMain();
        assertNull(AdManager2.getInstance(app).getNativeAd());

        dialog.positiveButton.performClick();
        assertEquals(1, keys.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) keys.get(0));
        assertFalse("the key listener dismissed it", adDialog.isShowing());
    }

    @Test
    public void disconnectDialogNegativeButtonAndHouseLink() {
        setSubscribed(false);
        final List<Integer> keys = new ArrayList<>();
        AdDialog adDialog = AdManager.showDialog(activity, (dialog, which, event) -> {
            keys.add(which);
            return true;
        });
        DisconnectAdDialog dialog = (DisconnectAdDialog) adDialog;

        dialog.negativeButton.performClick();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) keys.get(0));

        // without an ad the ad area leads to the house link
        dialog.adLayout.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("the house link is opened", opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(app.getString(R.string.url_top_cleaner), String.valueOf(opened.getData()));
    }

    @Test
    public void giftBoxWithoutAdShowsDefaultImageAndReachesTheKeyListener() {
        setSubscribed(false);
        final List<Integer> keys = new ArrayList<>();
        GiftboxAdDialog dialog = new GiftboxAdDialog(activity);
        dialog.setOnKeyListener((d, which, event) -> {
            keys.add(which);
            return true;
        });
        dialog.show();
        assertTrue(dialog.dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.adImage.getVisibility());

        dialog.positiveButton.performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) keys.get(0));

        // no ad: its button opens the house link instead
        dialog.container.findViewById(R.id.adunit_button_ll).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(app.getString(R.string.url_top_cleaner), String.valueOf(opened.getData()));
        AdsTestSupport.idleMain();
    }

    @Test
    public void freeUserRewardedVideoIsNotFilled() {
        setSubscribed(false);
        TrafficHelper.getInstance(app).setClickCount(3);
        AdManager2 ads = AdManager2.getInstance(app);
        ads.rewardedVideo.setListener(recordingRewardListener);

        ads.loadRewardedAd();
        AdsTestSupport.idleMain();

        assertEquals("[video-failed:3]", calls.toString());
        assertFalse(ads.rewardedVideo.isLoaded());
        assertFalse(AdManager2.RewardedVideoManager.isRewardAvailable(app));
        ads.rewardedVideo.show();
        assertNull(ads.rewardedVideo.rewardItem);
    }

    @Test
    public void freeUserNativeAdsAndInterstitialAreNotFilled() {
        setSubscribed(false);
        NativeBannerAd.getInstance(app).listener = recordingAdListener;
        NativeBannerAd.getInstance(app).loadBanner(false);
        AdManager2.getInstance(app).nativeAdListener = recordingAdListener;
        AdManager2.getInstance(app).loadNativeAd();
        AdManager2.getInstance(app).showInterstitialIfAllowed(app, null);
        AdsTestSupport.idleMain();

        assertEquals("[failed:3, failed:3]", calls.toString());
        assertNull(NativeBannerAd.getInstance(app).nativeAd);
        assertNull(AdManager2.getInstance(app).getNativeAd());
        // nothing to show: the no-ad path of the interstitial
        AdManager.showInterstitial(app);

        // the banner slot still gets the banner view when there is no ad (the house banner)
        FrameLayout root = new FrameLayout(activity);
        FrameLayout bannerLayout = new FrameLayout(activity);
        bannerLayout.setId(R.id.banner_layout);
        bannerLayout.setVisibility(View.GONE);
        root.addView(bannerLayout);
        NativeBannerAd.NativeBannerViewHolder holder = new NativeBannerAd.NativeBannerViewHolder(activity, null);
        NativeBannerAd.attachBanner(app, root, holder.root);
        assertEquals(View.VISIBLE, bannerLayout.getVisibility());
        assertEquals(1, bannerLayout.getChildCount());
    }

    @Test
    public void subscriberGetsNoAdPaths() throws Exception {
        setSubscribed(true);
        TrafficHelper.getInstance(app).setClickCount(3);
        AdManager2 ads = AdManager2.getInstance(app);
        ads.rewardedVideo.setListener(recordingRewardListener);
        NativeBannerAd.getInstance(app).listener = recordingAdListener;

        ads.loadRewardedAd();
        ads.showInterstitialIfAllowed(app, null);
        AdManager.showInterstitial(app);

        FrameLayout root = new FrameLayout(activity);
        FrameLayout bannerLayout = new FrameLayout(activity);
        bannerLayout.setId(R.id.banner_layout);
        bannerLayout.setVisibility(View.GONE);
        root.addView(bannerLayout);
        NativeBannerAd.NativeBannerViewHolder holder = new NativeBannerAd.NativeBannerViewHolder(activity, null);
        NativeBannerAd.attachBanner(app, root, holder.root);
        AdsTestSupport.idleMain();

        assertEquals("no ad was asked for", "[]", calls.toString());
        assertEquals(View.GONE, bannerLayout.getVisibility());
        assertEquals(0, bannerLayout.getChildCount());
        java.lang.reflect.Field interstitial = AdManager2.class.getDeclaredField("interstitial");
        interstitial.setAccessible(true);
        assertNull("no interstitial is loaded", interstitial.get(ads));
        assertFalse(AdManager2.RewardedVideoManager.isRewardAvailable(app));
    }
}
