/*
 * Loads native ads for a banner slot through one shared instance and turns them into views.
 * loadBanner registers handlers on a reused AdLoader.Builder that store the ad and, when its event
 * flag is set, post a NativeAdEvent on the default EventBus so subscribers can build a
 * NativeBannerViewHolder from it. attachBanner starts such a load for non-subscribers and adds a
 * given view into the root's banner_layout container. A click records an analytics event chosen by
 * sourceId and the flag, then loads a replacement without posting an event.
 */
package com.vm.shadowsocks.ad;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.pelbenor.free.R;
import com.vm.shadowsocks.vip.VipHelper;
import de.greenrobot.event.EventBus;
import util.android.ToolboxLog;
import util.com.analytics.events.EventTracker;

import java.util.List;

public class NativeBannerAd {
    private static final String TAG = "AdmobNativeBannerAd";
    /**
     * Created lazily by getInstance; it keeps the Context passed on that first call.
     */
    private static NativeBannerAd INSTANCE;
    private AdLoader.Builder adLoader;
    private Context context;
    /**
     * Optional receiver for the click, failure and impression events that loadBanner passes on.
     */
    public AdListener listener;
    /**
     * Compared with the hash of "HomeActivity" to choose home or server event names; any other
     * value selects the server names.
     */
    public static int sourceId = "HomeActivity".hashCode();
    /**
     * Latest loaded ad of either format, overwritten by each successful load.
     */
    public NativeAd nativeAd;

    private NativeBannerAd(Context context) {
        this.context = context;
    }

    private Context getContext() {
        return context;
    }

    public static NativeBannerAd getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new NativeBannerAd(context);
        }
        return INSTANCE;
    }

    /**
     * Does nothing for subscribers. Otherwise it loads with event posting on, shows banner_layout
     * and adds bannerView if that container exists, and records a show event whether or not the
     * container was found.
     */
    public static void attachBanner(Context context, View rootView, View bannerView) {
        ToolboxLog.info(TAG, "ANR::NBAD::AM::onCreate");
        if (!VipHelper.getInstance(context).isSubscribed()) {
            NativeBannerAd.getInstance(context).loadBanner(true);
            ViewGroup bannerLayout = rootView.findViewById(R.id.banner_layout);
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.VISIBLE);
                bannerLayout.addView(bannerView);
            }
            EventTracker.track(context, sourceId == "HomeActivity".hashCode() ? "Ad_home_banner_show" : "Ad_server_banner_show");
        }
    }

    /**
     * Stores the ad. With event true it also posts the ad so subscribers can bind it; with false
     * the ad is only kept for later reads of nativeAd.
     */
    private void onNativeAppInstallAdLoaded(boolean event, NativeAppInstallAd nativeAppInstallAd) {
        try {
            nativeAd = nativeAppInstallAd;
            if (event) {
                ToolboxLog.info(TAG, "ANR::NBAD::AM::load, post=" + nativeAppInstallAd);
                EventBus.getDefault().post(new NativeAdEvent(nativeAd));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void onNativeContentAdLoaded(boolean event, NativeContentAd nativeAppContentAd) {
        try {
            nativeAd = nativeAppContentAd;
            if (event) {
                ToolboxLog.info(TAG, "ANR::NBAD::AM::load, post=" + nativeAppContentAd);
                EventBus.getDefault().post(new NativeAdEvent(nativeAd));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The event flag is captured by the handlers registered below and decides both posting and the
     * click event name. For example, attachBanner passes true, and the reload after a click passes
     * false.
     */
    public void loadBanner(boolean event) {
        ToolboxLog.info(TAG, "ANR::NBAD::AM::load, event=" + event);
        String adUnitId = getContext().getString(R.string.admob_ad_unit_id);
        if (adLoader == null) {
            adLoader = new AdLoader.Builder(getContext(), adUnitId);
        }
        adLoader.forAppInstallAd((NativeAppInstallAd nativeAppInstallAd) -> {
            onNativeAppInstallAdLoaded(event, nativeAppInstallAd);
        });
        adLoader.forContentAd((NativeContentAd nativeAppContentAd) -> {
            onNativeContentAdLoaded(event, nativeAppContentAd);
        });
        adLoader.withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                ToolboxLog.info(TAG, "ANR::NBAD::AM::onAdClicked");
                if (NativeBannerAd.sourceId == "HomeActivity".hashCode()) {
                    EventTracker.track(getContext(), event ? "Ad_home_banner_click_no_yes" : "Ad_home_banner_click");
                } else {
                    EventTracker.track(getContext(), event ? "Ad_server_banner_click_no_yes" : "Ad_server_banner_click");
                }

                // Loads a replacement with event false, so the new ad replaces nativeAd without
                // being posted.
                if (nativeAd != null) {
                    loadBanner(false);
                }
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ToolboxLog.info(TAG, "ANR::NBAD::AM::onAdFailedToLoad, errorCode=" + errorCode);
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
        });
        // Builds a new loader from the shared builder for each request.
        adLoader.build().loadAd(new AdRequest.Builder().build());
    }

    /**
     * Inflates the home banner layout and binds one native ad into it during construction. Binding
     * errors are only logged, leaving the views as they were inflated.
     */
    public static class NativeBannerViewHolder {
        public View root;
        TextView positiveView;
        TextView priceView;
        View callToActionView;
        NativeAppInstallAdView adView;
        ImageView imageView;
        MediaView mediaView;
        ImageView iconView;
        TextView titleView;
        TextView bodyView;

        public NativeBannerViewHolder(Context context, NativeAd nativeAd) {
            Log.i(TAG, "ANR::NBAD::AM::Views, adModel=" + nativeAd);
            // Inflated without a parent; whoever receives root must attach it, for example through
            // attachBanner.
            root = LayoutInflater.from(context).inflate(R.layout.home_admob_banner_ad, null);
            positiveView = root.findViewById(R.id.positive);
            // The view with id negative holds the call-to-action text and is registered below as
            // the price view.
            priceView = root.findViewById(R.id.negative);
            callToActionView = root.findViewById(R.id.ad_layout);
            adView = root.findViewById(R.id.ad_view);
            imageView = root.findViewById(R.id.ad_image);
            mediaView = root.findViewById(R.id.ad_media);
            iconView = root.findViewById(R.id.ad_icon);
            titleView = root.findViewById(R.id.ad_title);
            bodyView = root.findViewById(R.id.ad_body);
            try {
                bindAd(nativeAd, this);
            } catch (Throwable t) {
                ToolboxLog.info(TAG, "ANR::NBAD::AM::Views, Throwable=" + t);
            }
        }

        /**
         * Fills text and icon according to the ad format, then registers every view with the
         * NativeAppInstallAdView and hands it the ad. A null ad or holder leaves the views
         * untouched.
         */
        private static void bindAd(NativeAd nativeAd, NativeBannerViewHolder holder) {
            if (nativeAd != null) {
                ToolboxLog.info(TAG, "NBAD::AM::inflateNativeBannerAd, nativeAd=" + nativeAd);
            }
            if (nativeAd != null && holder != null) {
                if (nativeAd instanceof NativeAppInstallAd) {
                    NativeAppInstallAd appInstallAd = (NativeAppInstallAd) nativeAd;
                    holder.priceView.setText(appInstallAd.getCallToAction());
                    holder.iconView.setImageDrawable(appInstallAd.getIcon().getDrawable());
                    holder.titleView.setText(appInstallAd.getHeadline());
                    holder.bodyView.setText(appInstallAd.getBody());
                } else if (nativeAd instanceof NativeContentAd) {
                    NativeContentAd contentAd = (NativeContentAd) nativeAd;
                    holder.priceView.setText(contentAd.getCallToAction());
                    holder.titleView.setText(contentAd.getHeadline());
                    holder.bodyView.setText(contentAd.getBody());

                    List<NativeAd.Image> data = contentAd.getImages();
                    // Content ads supply an image list in place of an icon; the first image, if
                    // there is one, fills the icon view.
                    if (data != null && data.size() > 0) {
                        holder.iconView.setImageDrawable(data.get(0).getDrawable());
                    }
                }

                // Registration runs for both formats, and also for any other NativeAd type, in
                // which case the text fields stay unset.
                holder.adView.setMediaView(holder.mediaView);
                holder.adView.setImageView(holder.imageView);
                holder.adView.setIconView(holder.iconView);
                holder.adView.setHeadlineView(holder.titleView);
                holder.adView.setBodyView(holder.bodyView);
                holder.adView.setPriceView(holder.priceView);
                holder.adView.setCallToActionView(holder.callToActionView);
                holder.adView.setNativeAd(nativeAd);
            }
        }
    }

    /**
     * Carries a loaded ad over the EventBus from loadBanner to its subscribers.
     */
    public static class NativeAdEvent {
        public NativeAd nativeAd;

        public NativeAdEvent(NativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }
    }
}
