/*
 * Shows one of two mutually exclusive tips inside a shared root. showVipTip reveals the rewarded
 * time and hides the guide, and showRewardTip does the reverse. Each one makes the root visible
 * and logs its own analytics event. Nothing here hides the root again.
 */
package com.vm.shadowsocks.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelbenor.free.R;

import util.android.ToolboxLog;
import util.com.analytics.events.EventTracker;

class RewardTipView {
    View root;
    View rewardedGuide;
    TextView rewardedTime;

    RewardTipView(View rootView) {
        this.root = rootView;
        rewardedGuide = this.root.findViewById(R.id.rewarded_guide);
        rewardedTime = (TextView) this.root.findViewById(R.id.rewarded_time);
    }

    private Context getContext() {
        return root.getContext();
    }

    public void showVipTip() {
        ToolboxLog.info("TAG", "RW::showVipTip");
        root.setVisibility(View.VISIBLE);

        rewardedTime.setVisibility(View.VISIBLE);
        rewardedGuide.setVisibility(View.GONE);

        EventTracker.logEvent(getContext(), "V2_homepage_sub_show");
    }

    public void showRewardTip() {
        ToolboxLog.info("TAG", "RW::showRewardTip");
        root.setVisibility(View.VISIBLE);

        rewardedGuide.setVisibility(View.VISIBLE);
        rewardedTime.setVisibility(View.GONE);

        EventTracker.logEvent(getContext(), "AD_V1_home_jlad_tip_show");
    }
}
