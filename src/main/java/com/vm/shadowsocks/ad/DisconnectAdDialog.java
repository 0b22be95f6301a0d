/*
 * Shows a dialog with positive and negative buttons above a native ad taken from the AdManager2
 * singleton, or above a default image and a link when no ad is cached. The constructor inflates
 * the layout and fills the ad views through GiftboxAdDialog.bindAd. One click listener routes
 * button taps to the caller's key listener. While the dialog shows, it holds AdManager2's shared
 * nativeAdListener so that ad clicks are logged under this dialog, and dismissing clears it.
 * release() drops every reference, so it is the last call to make on an instance.
 */
package com.vm.shadowsocks.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.pelbenor.free.R;

import util.android.ToolboxLog;
import util.android.app.ActivityLauncher;
import util.com.analytics.events.EventTracker;

public class DisconnectAdDialog implements AdDialog {
    Activity activity;

    AlertDialog dialog;

    ViewGroup container;

    TextView positiveButton;
    TextView negativeButton;

    View adLayout;
    NativeAppInstallAdView adView;
    ImageView adImage;
    TextView adTitle;
    TextView adBody;
    MediaView adMedia;
    ImageView adIcon;
    View contentContainer;
    NativeAd nativeAd;

    /**
     * Gets button taps as onKey calls, with the button constant in the key-code slot and a null
     * KeyEvent.
     */
    DialogInterface.OnKeyListener keyListener;

    /**
     * Builds the dialog but does not show it. The ad is read only here, so an ad cached later is
     * never shown by this instance.
     */
    public DisconnectAdDialog(Activity activity) {
        this.activity = activity;

        dialog = new AlertDialog.Builder(activity).create();

        container = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.home_admob_disconnect_dialog, null);
        // Taps on the backdrop outside the content reach container and dismiss the dialog.
        container.setOnClickListener(clickListener);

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

        contentContainer = container.findViewById(R.id.content_container);
        // Giving the content its own listener makes it consume taps, and no branch in
        // clickListener matches it. Taps on the content therefore do nothing instead of reaching
        // container and dismissing.
        contentContainer.setOnClickListener(clickListener);

        nativeAd = AdManager2.getInstance(activity).getNativeAd();
        // A failure while binding is only printed, and the views stay as inflated.
        try {
            GiftboxAdDialog.bindAd(adView, adMedia, adImage, adIcon, adTitle, adBody, adLayout, nativeAd, clickListener);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Button taps pass BUTTON_POSITIVE or BUTTON_NEGATIVE to keyListener as the key code.
            // With no listener set, they do nothing and the dialog stays open.
            if (positiveButton == view) {
                if (keyListener == null) return;
                keyListener.onKey(dialog, DialogInterface.BUTTON_POSITIVE, null);
            } else if (negativeButton == view) {
                if (keyListener == null) return;
                keyListener.onKey(dialog, DialogInterface.BUTTON_NEGATIVE, null);
            } else if (adLayout == view) {
                // Reached only when there is no ad, because bindAd sets this listener on adLayout
                // just in that case; with an ad, adLayout is the ad's call-to-action view.
                ActivityLauncher.openUrl(getContext(), R.string.url_top_cleaner);
            } else if (container == view) {
                if (dialog != null) dialog.dismiss();
            }
        }
    };

    /**
     * Logs an ad click event. It is installed into AdManager2 only while the dialog is showing.
     */
    AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            EventTracker.logEvent(getContext(), "AD_V1_disconnect_click");
        }
    };

    private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            try {

                ToolboxLog.info("HomeAdmobDisconnectDialog", "5550::onShow");

                // AdManager2's nativeAdListener is one shared slot, so the dialog shown last takes
                // it over. Errors here are ignored so that showing goes ahead.
                AdManager2.getInstance(getContext()).nativeAdListener = adListener;

            } catch (Throwable e) {
            }
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            try {

                ToolboxLog.info("HomeAdmobDisconnectDialog", "5550::onDismiss");

                // Clearing the slot stops ad clicks from being logged for this dialog after it
                // closes.
                AdManager2.getInstance(getContext()).nativeAdListener = null;

            } catch (Throwable e) {
            }
        }
    };

    /**
     * Uses the application context rather than the activity, and reads activity, so it cannot be
     * used after release().
     */
    Context getContext(){
        return activity.getApplicationContext();
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /**
     * Returns null without showing when the activity is gone or finishing; otherwise returns the
     * shown dialog.
     */
    public AlertDialog show() {
        if (activity == null || activity.isFinishing()) return null;

        dialog.setOnShowListener(showListener);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        // Background and content are set after dialog.show(), so container replaces the layout
        // AlertDialog installs when it is first shown.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setContentView(container);
        dialog.setCanceledOnTouchOutside(true);

        ToolboxLog.info("disconnect::show mNativeAdWrapper=" + AdManager2.getInstance(getContext()).nativeAd);
        // With no cached ad, a load is started and no show event is logged. With an ad, the show
        // is logged and another load is requested from AdManager2.
        if (AdManager2.getInstance(getContext()).nativeAd == null) {

            AdManager2.getInstance(getContext()).loadNativeAdWithListener(new AdManager2.NativeAdCallback() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {

                }
            }, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });

        } else {
            EventTracker.logEvent(getContext(), "AD_V1_disconnect_show");
            AdManager2.getInstance(getContext()).loadNativeAd();
        }

        return dialog;
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void release() {
        try {
            // Context is read before activity is nulled, because getContext() needs activity.
            Context context = getContext();

            container.removeAllViews();
            container = null;

            positiveButton = null;
            negativeButton = null;
            adLayout = null;
            nativeAd = null;
            adImage = null;
            adIcon = null;
            adTitle = null;
            adBody = null;
            adMedia = null;
            adView = null;
            contentContainer = null;

            // Detaching the listeners stops the dialog from calling back into this instance.
            dialog.setOnShowListener(null);
            dialog.setOnDismissListener(null);

            dialog = null;
            activity = null;

            adListener = null;
            keyListener = null;

            // Needed because the dismiss listener was detached above and can no longer clear the
            // shared slot.
            AdManager2.getInstance(context).nativeAdListener = null;

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
