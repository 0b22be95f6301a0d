/*
 * Builds and drives the out-of-traffic popup as an AlertDialog whose window content is replaced by
 * an inflated custom layout. A single click listener routes every button: positive and purchase
 * forward BUTTON_POSITIVE to the caller's key listener, the ad area opens a URL, and close
 * dismisses. Every dismissal passes through an internal listener that logs a close event and then
 * forwards to the caller's dismiss listener. Listeners should be set before show(), and release()
 * detaches the activity so that later shows and forwarding stop.
 */
package com.vm.shadowsocks.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbenor.free.R;
import com.vm.shadowsocks.vip.VipHelper;

import util.android.app.ActivityLauncher;
import util.com.analytics.events.EventTracker;

public class NoTrafficDialog {
    Activity activity;
    AlertDialog dialog;
    View contentView;
    TextView positiveButton;
    TextView negativeButton;
    View adLayout;
    ImageView adImage;
    ImageView adIcon;
    TextView adTitle;
    TextView adBody;
    DialogInterface.OnDismissListener dismissListener;
    DialogInterface.OnKeyListener keyListener;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (positiveButton == v) {
                if (keyListener == null) {
                    return;
                }

                // The event argument is null because no key was pressed. Unlike the purchase path,
                // this branch does not dismiss the dialog.
                keyListener.onKey(dialog, DialogInterface.BUTTON_POSITIVE, null);
            } else if (negativeButton == v) {
                // Negative button does nothing.
            } else if (adLayout == v) {
                ActivityLauncher.openUrl(getContext(), R.string.url_top_cleaner);
            } else if (purchaseButton == v) {
                // This dismissal also triggers internalDismissListener. An upgrade tap therefore
                // logs the close event too, unless the activity is already finishing, and the
                // caller's dismiss listener runs as well as the positive callback below.
                dialog.dismiss();

                VipHelper.lastMessage = "dataout";
                EventTracker.logEvent(getContext(), "V2_dataout_popup_upgrade");

                if (keyListener == null) {
                    return;
                }

                keyListener.onKey(dialog, DialogInterface.BUTTON_POSITIVE, null);
            } else if (closeButton == v) {
                dialog.dismiss();
            }
        }
    };
    private final View purchaseButton;
    private final View closeButton;
    private final DialogInterface.OnDismissListener internalDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // This guard also covers dismissals after release(), because release() sets activity
            // to null.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (getContext() != null) {
                EventTracker.logEvent(getContext(), "V2_dataout_popup_close");
            }

            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
    };

    public NoTrafficDialog(Activity activity) {
        this.activity = activity;
        dialog = new AlertDialog.Builder(activity).create();

        contentView = LayoutInflater.from(activity).inflate(R.layout.home_no_traffic_dialog, null);

        positiveButton = (TextView)contentView.findViewById(R.id.positive);
        positiveButton.setOnClickListener(clickListener);
        negativeButton = (TextView)contentView.findViewById(R.id.negative);
        negativeButton.setOnClickListener(clickListener);

        adLayout = contentView.findViewById(R.id.ad_layout);
        adImage = (ImageView)contentView.findViewById(R.id.ad_image);
        adIcon = (ImageView)contentView.findViewById(R.id.ad_icon);
        adTitle = (TextView)contentView.findViewById(R.id.ad_title);
        adBody = (TextView)contentView.findViewById(R.id.ad_body);

        purchaseButton = contentView.findViewById(R.id.purchase_button);
        purchaseButton.setOnClickListener(clickListener);

        closeButton= contentView.findViewById(R.id.close);
        closeButton.setOnClickListener(clickListener);

        // The internal listener is installed once, here. Callers supply their own through
        // setDismissListener, which the internal one wraps.
        dialog.setOnDismissListener(internalDismissListener);
    }

    Context getContext() {
        return activity.getApplicationContext();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setKeyListener(DialogInterface.OnKeyListener listener) {
        this.keyListener = listener;
    }

    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        dialog.show();
        // These window changes must come after dialog.show(): the AlertDialog installs its own
        // content when first shown, which would replace contentView if it were set earlier. The
        // transparent background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setContentView(contentView);
        // A touch outside dismisses the dialog through the same internal listener as the close
        // button.
        dialog.setCanceledOnTouchOutside(true);

        EventTracker.logEvent(getContext(), "V2_dataout_popup_show");
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    /**
     * After this, show() does nothing and dismissals are not forwarded, since both check activity
     * for null. getContext() needs a non-null activity, so click paths that log events must not
     * run after release.
     */
    public void release() {
        setKeyListener(null);

        activity = null;
    }
}
