/*
 * Builds a check-in popup from an inflated layout and wraps each child of the items container in a
 * CheckinItem numbered from 1. show() reads the stored check-in count, marks that many stars and
 * lights the latest one, then installs the view as the dialog's window content. Close only
 * dismisses; the positive button opens VipActivity and then dismisses. Each of these actions logs
 * an analytics event.
 */
package com.vm.shadowsocks.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelbenor.free.R;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.vip.VipActivity;

import util.android.app.ActivityLauncher;
import util.com.analytics.events.EventTracker;

public class CheckinDialog {

    Activity activity;
    AlertDialog dialog;
    private final CheckinItem[] items;
    private final View positiveButton;
    private final View closeButton;
    View view;

    public CheckinDialog(Activity activity) {
        this.activity = activity;
        dialog = new AlertDialog.Builder(activity).create();
        view = LayoutInflater.from(activity).inflate(R.layout.checkin_dialog, null);
        RelativeLayout layout = view.findViewById(R.id.checkin_items);
        // Sized to the container's child count, so every child must hold the sub-views CheckinItem
        // looks up by id.
        items = new CheckinItem[layout.getChildCount()];
        for (int i = 0; i < layout.getChildCount(); i++) {
            items[i] = new CheckinItem(layout.getChildAt(i));
            items[i].orderView.setText(String.valueOf(i + 1));
            // Only the fifth and sixth slots, indices 4 and 5, get the digit text "80"; the others
            // keep what the layout defines.
            if (i == 4 || i == 5) {
                items[i].digitView.setText("80");
            }
        }
        positiveButton = view.findViewById(R.id.positive);
        positiveButton.setOnClickListener(clickListener);
        closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(clickListener);
    }

    /**
     * As a field initializer this runs before the constructor body, so the listener is already
     * non-null when the buttons register it.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.close) {
                if (dialog != null) {
                    dialog.dismiss();
                    EventTracker.logEvent(getContext(), "checkin_btn_close");
                }
            } else if (view.getId() == R.id.positive) {
                ActivityLauncher.start(getContext(), VipActivity.class);
                EventTracker.logEvent(getContext(), "checkin_btn_vip");
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    };

    /**
     * The application context is what the events, preferences and activity launch below receive.
     */
    Context getContext() {
        return activity.getApplicationContext();
    }

    public void show() {
        // Does nothing when there is no activity or it is finishing, so the dialog is never shown
        // on a dying window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int checkinNums = PreferenceStore.getInstance(getContext()).getInt("checkin_nums", 0);
        // With checkinNums 3, items 0 to 2 are selected and item 2 gets the light. With 0, nothing
        // changes. A count at or above items.length selects every star and lights none.
        for (int i = 0; i < items.length; i++) {
            if (i < checkinNums) {
                items[i].starView.setSelected(true);
                if (i == checkinNums - 1) {
                    items[i].lightView.setVisibility(View.VISIBLE);
                }
            }
        }
        dialog.show();
        // Done after show(), because the dialog builds its own content during its first show;
        // setting the view earlier would be replaced.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setContentView(view);
        // Lets a tap outside close the dialog without going through clickListener, so no close
        // event is logged.
        dialog.setCanceledOnTouchOutside(true);
        EventTracker.logEvent(getContext(), "checkin_popup_show");
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
