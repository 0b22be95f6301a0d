/*
 * Drives the app's ad entry points under Robolectric while no ad is ever filled, and checks what
 * each one falls back to. The two dialog tests show a dialog, click its house area and its
 * buttons, then read the button codes recorded by the key listener and the VIEW intent that was
 * started. The two later tests share askForAds, which requests a rewarded video and an
 * interstitial and attaches a banner, and they compare a free user's outcome with a subscriber's.
 * All results go into the calls list, and JUnit creates a new one for each test instance.
 */
package com.vm.shadowsocks.ad;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelbenor.free.R;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ad paths over the no-fill Google Mobile Ads stand-in: a free user goes through the app's no-ad paths
 * (disconnect dialog, gift box, rewarded video, interstitial, house banner), a subscriber gets none of them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsNoFillTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Holds the codes passed to key listeners or, in askForAds, the names of the rewarded-video
     * callbacks that ran. The assertions compare it in order.
     */
    private final List<Object> calls = new ArrayList<>();

    private void assertHouseLinkOpened() {
        // The house fallback must start a VIEW intent whose data is the url_top_cleaner string
        // resource.
        Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(app.getString(R.string.url_top_cleaner), opened.getDataString());
    }

    @Test
    public void disconnectDialogWithoutAdReachesTheKeyListenerAndTheHouseLink() {
        // The listener's second argument is the clicked button's constant, so calls collects
        // DialogInterface button codes.
        DisconnectAdDialog dialog = (DisconnectAdDialog) AdManager.showDialog(activity, (d, which, e) -> calls.add(which));
        assertTrue(dialog.isShowing());
        assertEquals("the default image", View.VISIBLE, dialog.adImage.getVisibility());
        dialog.adLayout.performClick();
        assertHouseLinkOpened();
        // Negative is clicked before positive, which is why the expected list is NEGATIVE then
        // POSITIVE.
        dialog.negativeButton.performClick();
        dialog.positiveButton.performClick();
        assertEquals(Arrays.asList(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), calls);
    }

    @Test
    public void giftBoxWithoutAdShowsTheDefaultImageAndReachesTheKeyListener() {
        GiftboxAdDialog dialog = new GiftboxAdDialog(activity);
        dialog.setOnKeyListener((d, which, e) -> calls.add(which));
        dialog.show();
        assertTrue(dialog.dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.adImage.getVisibility());
        // The gift box's clickable house area has no field of its own, so it is looked up by id
        // inside the container.
        dialog.container.findViewById(R.id.adunit_button_ll).performClick();
        assertHouseLinkOpened();
        dialog.positiveButton.performClick();
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), calls);
    }

    /** Asks for the rewarded video and the interstitial as the screens do and fills a banner slot; returns the slot. */
    private FrameLayout askForAds() {
        AdManager2 ads = AdManager2.getInstance(app);
        // A dynamic proxy implements every RewardedVideoAdListener method by recording that
        // method's name. The assertions can then see which callbacks fired, and in what order,
        // without a hand-written listener.
        ads.rewardedVideo.setListener((RewardedVideoAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RewardedVideoAdListener.class}, (proxy, method, args) -> calls.add(method.getName())));
        // The click count is set before the interstitial request, so loadInterstitialIfAllowed
        // reads 3.
        TrafficHelper.getInstance(app).setClickCount(3);
        ads.loadRewardedAd();
        ads.loadInterstitialIfAllowed(app, null);
        AdManager.showInterstitial(app);
        FrameLayout root = new FrameLayout(activity);
        FrameLayout slot = new FrameLayout(activity);
        // The slot carries the banner_layout id and starts GONE. A free user should end with it
        // VISIBLE and holding one child, while a subscriber's slot stays GONE and empty.
        slot.setId(R.id.banner_layout);
        slot.setVisibility(View.GONE);
        root.addView(slot);
        NativeBannerAd.attachBanner(app, root, new NativeBannerAd.NativeBannerViewHolder(activity, null).root);
        idle();
        return slot;
    }

    private Object interstitial() throws Exception {
        // interstitial is a private field on the shared getInstance object and is read by
        // reflection; null means no interstitial was created.
        Field field = AdManager2.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        return field.get(AdManager2.getInstance(app));
    }

    @Test
    public void aFreeUserAsksForAdsAndGetsTheHouseBanner() throws Exception {
        FrameLayout slot = askForAds();
        // No fill shows up as exactly one onRewardedVideoAdFailedToLoad callback and nothing else.
        assertEquals("[onRewardedVideoAdFailedToLoad]", calls.toString());
        assertNotNull(interstitial());
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals(1, slot.getChildCount());
    }

    @Test
    public void aSubscriberGetsNoAdPaths() throws Exception {
        // The flag is set before askForAds, so every request inside it is made as a subscriber.
        VipHelper.getInstance(app).setSubscribed(true);
        FrameLayout slot = askForAds();
        assertEquals("no ad was asked for", "[]", calls.toString());
        assertNull(interstitial());
        assertEquals(View.GONE, slot.getVisibility());
        assertEquals(0, slot.getChildCount());
    }
}
