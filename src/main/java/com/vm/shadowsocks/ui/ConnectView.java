/*
 * Drives the connection screen, which has a status text, a connect button image and a ripple
 * layout that animates while connecting. setStatus picks the colour, button drawable and text for
 * each VPN status. Depending on the subscription, the text shows either the elapsed connection
 * time or the remaining data. startConnecting and stopConnecting share the single rippleAnimator
 * field, so each start ends any earlier animation first.
 */
package com.vm.shadowsocks.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbenor.free.R;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipHelper;

import util.android.ThreeRippleLayout;
import util.android.ToolboxLog;
import util.android.format.SizeFormatter;
import util.android.support.common.math.MathUtil;

public class ConnectView{
    Context context;
    View rootView;
    TextView statusText;
    ImageView connectButton;
    ThreeRippleLayout rippleLayout;
    /**
     * This is null until the first startConnecting and is replaced on every start.
     */
    ValueAnimator rippleAnimator;

    ConnectView(View rootView) {
        this.context = rootView.getContext();
        this.rootView = rootView;
        statusText = (TextView) rootView.findViewById(R.id.status);
        connectButton = (ImageView) rootView.findViewById(R.id.connect_btn);
        rippleLayout = (ThreeRippleLayout) rootView.findViewById(R.id.three_ripple);

    }

    public Context getContext(){
        return rootView.getContext();
    }

    public void setStatus(LocalVpnService.STATUS status, boolean isRetry) {
        ToolboxLog.info("ConnectView", "::STATUS::setStatus " + status);
        boolean isVip = VipHelper.getInstance(getContext()).isSubscribed();
        if (LocalVpnService.STATUS.DISCONNECTED == status) {
            // When disconnected, the styling is red if isRetry is set and blue otherwise.
            // Subscribers see only "Retry" or the disconnected string. Other users see "Retry" on
            // a retry and the remaining-data text otherwise.
            statusText.setTextColor(getContext().getResources().getColor(isRetry ? R.color.home_text_red : R.color.home_text_blue));
            connectButton.setImageResource(isRetry? R.drawable.home_control_btn_red : R.drawable.home_control_btn_blue);
            String connectText = isRetry ? "Retry" : getContext().getString(R.string.vpn_disconnected_status);
            String mainText = isRetry ? connectText : getRemainingText();
            statusText.setText(isVip ? connectText : mainText);
            ToolboxLog.info("ConnectView", "::STATUS::setStatus, getClientTraffic=" + TrafficHelper.getInstance(getContext()).getRemainingTraffic());
            ToolboxLog.info("ConnectView", "::STATUS::setStatus, getTraffic=" + TrafficHelper.getInstance(getContext()).getTrafficBytes());
            ToolboxLog.info("ConnectView", "::STATUS::setStatus, getDeltaTraffic=" + TrafficHelper.getInstance(getContext()).getDeltaTraffic());
        } else if (LocalVpnService.STATUS.CONNECTING == status) {
            statusText.setTextColor(getContext().getResources().getColor(R.color.home_text_blue));
            connectButton.setImageResource(R.drawable.home_control_btn_blue);
            statusText.setText(getContext().getString(R.string.home_activity_connecting));
        } else if (LocalVpnService.STATUS.CONNECTED == status) {
            statusText.setTextColor(getContext().getResources().getColor(R.color.home_text_green));
            connectButton.setImageResource(R.drawable.home_control_btn_green);
            // Connected subscribers see the elapsed time from ConnectTimeHelper, and other users
            // see the remaining data. Any status other than the three handled leaves the view
            // unchanged.
            statusText.setText(isVip ? ConnectTimeHelper.formatElapsed(getContext()) : getRemainingText());
        }
    }

    void stopAnimator() {
        ToolboxLog.info("HomeActivity", "stopAnimator ");
    }

    boolean isAnimating() {
        return false;
    }

    public void startConnecting(){
        // The stroke is thicker while connecting, and stopConnecting sets it back to 6.
        rippleLayout.setStrokeWidth(16);
        // Ending the old animator first stops two animators from driving the same layout's scale
        // and alpha at once.
        if (rippleAnimator != null) {
            rippleAnimator.end();
        }
        rippleLayout.setVisibility(View.VISIBLE);
        rippleAnimator = ValueAnimator.ofFloat(0f, 1.7f);
        rippleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rippleAnimator.setDuration(1400);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                rippleLayout.setScaleX(value);
                rippleLayout.setScaleY(value);
                // Scale grows from 0 to 1.7 over 1400 ms and alpha is 1.7 minus the scale. At 0.7
                // the alpha is 1.0, and at 1.7 it reaches 0, so the ripple fades as it grows.
                rippleLayout.setAlpha(1.7f-value);
            }
        });

        rippleAnimator.start();
    }

    public void stopConnecting(){
        rippleLayout.setStrokeWidth(6);
        if (rippleAnimator != null) {
            rippleAnimator.end();
            // Removing the listeners stops the ended animator from updating the layout. The layout
            // is hidden only if an animation was ever started.
            rippleAnimator.removeAllUpdateListeners();
            rippleLayout.setVisibility(View.GONE);
        }
    }

    public void resetButton(){
        // Shows the layout again at full size and opacity, without touching the animator.
        if (rippleLayout != null) {
            rippleLayout.setVisibility(View.VISIBLE);
            rippleLayout.setScaleX(1.0f);
            rippleLayout.setScaleY(1.0f);
            rippleLayout.setAlpha(1.0f);
        }
    }

    public String getRemainingText() {
        // The remaining traffic goes through MathUtil.clamp with bounds 0 and Long.MAX_VALUE, then
        // is formatted into the remaining_data string.
        String size = SizeFormatter.humanReadableSize(MathUtil.clamp(0L, TrafficHelper.getInstance(getContext()).getRemainingTraffic(), Long.MAX_VALUE));
        return getContext().getString(R.string.remaining_data, size);
    }

    public void updateTraffic() {
        // Overwrites the text with remaining data whatever the current status is.
        statusText.setText(getRemainingText());
    }
}
