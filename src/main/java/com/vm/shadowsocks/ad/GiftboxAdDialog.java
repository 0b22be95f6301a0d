/*
 * Shows a dialog that presents the cached native ad from the AdManager2 singleton, with positive
 * and negative buttons and a call-to-action button. When no ad is available it shows a default
 * image and a link instead. The constructor reads the ad once and fills the views through
 * populateAd, which calls the static bindAd that DisconnectAdDialog also uses. One click listener
 * forwards button taps to the caller's key listener, and show() opens the dialog, requests an ad
 * load and may log a show event. While the dialog shows it holds AdManager2's shared
 * nativeAdListener, and dismissing clears it.
 */
package com.vm.shadowsocks.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.pelbenor.free.R;

import java.util.List;

import util.android.ToolboxLog;
import util.android.app.ActivityLauncher;
import util.com.analytics.events.EventTracker;

public class GiftboxAdDialog {

    Activity activity;

    AlertDialog dialog;

    View container;

    View positiveButton;
    View negativeButton;

    View adLayout;
    NativeAppInstallAdView adView;
    ImageView adImage;
    TextView adTitle;
    TextView adBody;
    MediaView adMedia;
    ImageView adIcon;
    /**
     * Ad read at construction. Whether it is null decides if the negative and call-to-action
     * buttons open the link or go to keyListener.
     */
    NativeAd nativeAd;

    DialogInterface.OnKeyListener keyListener;

    public GiftboxAdDialog(Activity activity) {
        ToolboxLog.info("HomeAdmobGiftboxDialog", "GIFT::HomeAdmobGiftboxDialog");

        this.activity = activity;

        dialog = new AlertDialog.Builder(activity).create();

        container = LayoutInflater.from(activity).inflate(R.layout.home_admob_giftbox_dialog, null);

        positiveButton = container.findViewById(R.id.positive);
        positiveButton.setOnClickListener(clickListener);
        negativeButton = container.findViewById(R.id.negative);
        negativeButton.setOnClickListener(clickListener);

        adLayout = container.findViewById(R.id.ad_layout);
        adView = container.findViewById(R.id.ad_view);
        adImage = container.findViewById(R.id.ad_image);
        adMedia = container.findViewById(R.id.ad_media);
        adIcon = container.findViewById(R.id.ad_icon);
        adTitle = container.findViewById(R.id.ad_title);
        adBody = container.findViewById(R.id.ad_body);

        nativeAd = AdManager2.getInstance(activity).getNativeAd();

        // If filling the views throws, they are filled again in the no-ad form: the default image,
        // with the call-to-action button wired to clickListener.
        try {

            populateAd(nativeAd);

        } catch (Throwable t) {
            ToolboxLog.error("HomeAdmobGiftboxDialog", "GIFT::populateAd, Throwable=" + t);
            populateAd(null);
        }
    }

    /**
     * Binds the ad, then wires the call-to-action button: with no ad it sends taps to
     * clickListener, and with an ad it becomes the price view and shows the ad's call-to-action
     * text.
     */
    private void populateAd(NativeAd wrapper) {

        bindAd(adView, adMedia, adImage, adIcon, adTitle, adBody, adLayout, wrapper, clickListener);

        // Without an ad there is no price view or text to set, so the button only gets the click
        // listener.
        if (wrapper == null) {
            container.findViewById(R.id.adunit_button_ll).setOnClickListener(clickListener);
            return;
        }

        View priceView = container.findViewById(R.id.adunit_button_ll);
        // With an ad the button is registered as the ad view's price view and gets no click
        // listener here.
        adView.setPriceView(priceView);

        TextView callToAction = container.findViewById(R.id.adunit_button_tv);
        // Any other NativeAd subtype leaves the button text as inflated.
        if (wrapper instanceof NativeAppInstallAd) {
            ToolboxLog.info("HomeAdmobGiftboxDialog", "GIFT::inflateView, NativeAppInstallAd");
            callToAction.setText(((NativeAppInstallAd) wrapper).getCallToAction());
        } else if (wrapper instanceof NativeContentAd) {
            ToolboxLog.info("HomeAdmobGiftboxDialog", "GIFT::inflateView, NativeContentAd");
            callToAction.setText(((NativeContentAd) wrapper).getCallToAction());
        }
    }

    // Binds the native ad into the ad views (the gift box and the disconnect dialog); with no ad, the default
    // image, whose ad layout leads to noAdClick
    static void bindAd(NativeAppInstallAdView adView, MediaView adMedia, ImageView adImage, ImageView adIcon,
                       TextView adTitle, TextView adBody, View adLayout, NativeAd wrapper, View.OnClickListener noAdClick) {

        if (wrapper != null) {

            // INVISIBLE rather than GONE keeps the image's space in the layout while adMedia
            // shows.
            adImage.setVisibility(View.INVISIBLE);
            adMedia.setVisibility(View.VISIBLE);

            // Each view is registered with adView before setNativeAd. adLayout becomes the
            // call-to-action view, so noAdClick is not set on it in this branch.
            adView.setMediaView(adMedia);
            adView.setImageView(adImage);
            adView.setIconView(adIcon);
            adView.setHeadlineView(adTitle);
            adView.setBodyView(adBody);
            adView.setCallToActionView(adLayout);

            adView.setNativeAd(wrapper);

            // Install ads supply their own icon. Content ads use the first of their images as the
            // icon, if they have any.
            if (wrapper instanceof NativeAppInstallAd) {

                NativeAppInstallAd nativeAd = (NativeAppInstallAd) wrapper;

                adIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
                adTitle.setText(nativeAd.getHeadline());
                adBody.setText(nativeAd.getBody());

            } else if (wrapper instanceof NativeContentAd) {

                NativeContentAd nativeAd = (NativeContentAd) wrapper;

                List<NativeAd.Image> images = nativeAd.getImages();
                // A null or empty image list leaves adIcon as inflated.
                if (images != null && images.size() > 0) {
                    adIcon.setImageDrawable(images.get(0).getDrawable());
                }
                adTitle.setText(nativeAd.getHeadline());
                adBody.setText(nativeAd.getBody());

            }

        } else {

            adImage.setVisibility(View.VISIBLE);
            adMedia.setVisibility(View.INVISIBLE);

            adImage.setImageResource(R.drawable.home_disconnect_dialog_default_image);
            adLayout.setOnClickListener(noAdClick);

        }

    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The positive button goes to keyListener whether or not there is an ad, provided a
            // listener is set.
            if (positiveButton == view) {
                if (keyListener == null) return;
                keyListener.onKey(dialog, DialogInterface.BUTTON_POSITIVE, null);
            } else if (negativeButton == view || view.getId() == R.id.adunit_button_ll) {

                // Without a loaded ad the button leads to the promoted app instead
                if (nativeAd == null) {
                    ActivityLauncher.openUrl(getContext(), R.string.url_top_cleaner);
                    return;
                }

                // With an ad, both buttons send BUTTON_NEGATIVE; for example, a tap on the
                // call-to-action button is reported as the negative button.
                if (keyListener == null) return;
                keyListener.onKey(dialog, DialogInterface.BUTTON_NEGATIVE, null);
            } else if (adLayout == view) {
                // Reached only when bindAd ran without an ad, the one case where adLayout gets
                // this listener.
                ActivityLauncher.openUrl(getContext(), R.string.url_top_cleaner);
            }
        }
    };

    /**
     * Logs a gift-box ad click. It is installed into AdManager2 only while the dialog is showing.
     */
    AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            EventTracker.logEvent(getContext(), "AD_V1_home_gift_click");
        }
    };

    private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            ToolboxLog.info("HomeAdmobGiftboxDialog", "5550::onShow");

            // Takes over AdManager2's single shared listener slot, replacing whatever another
            // dialog left there. Unlike DisconnectAdDialog, errors here are not caught.
            AdManager2.getInstance(getContext()).nativeAdListener = adListener;
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            ToolboxLog.info("HomeAdmobGiftboxDialog", "5550::onDismiss");

            // Clearing the slot stops ad clicks from being logged for this dialog after it closes.
            AdManager2.getInstance(getContext()).nativeAdListener = null;
        }
    };

    /**
     * Uses the application context and reads activity on each call.
     */
    Context getContext(){
        return activity.getApplicationContext();
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /**
     * Does nothing when the activity is gone or finishing. Unlike DisconnectAdDialog.show(), it
     * returns no dialog.
     */
    public void show() {
        if (activity == null || activity.isFinishing()) return;

        dialog.setOnShowListener(showListener);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        // Set after dialog.show(), so container replaces the layout AlertDialog installs when it
        // is first shown.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setContentView(container);
        dialog.setCanceledOnTouchOutside(true);

        // A load is requested on every show, whether or not an ad is cached; the ad bound at
        // construction is not replaced.
        AdManager2.getInstance(activity).loadNativeAd();

        // The show event is logged only if AdManager2 holds an ad at this point, which is checked
        // after the load request.
        if (AdManager2.getInstance(getContext()).getNativeAd() != null) {
            EventTracker.logEvent(getContext(), "AD_V1_home_gift_show");
        }
    }

}
