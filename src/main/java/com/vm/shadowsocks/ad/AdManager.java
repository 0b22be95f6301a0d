/*
 * Shows two kinds of ads. One is a disconnect dialog on the given activity, with an analytics
 * event logged once it is on screen. The other is an interstitial, handed to AdManager2 only when
 * the VIP gas level is not 100 and remote config enables it.
 */
package com.vm.shadowsocks.ad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.vm.shadowsocks.config.RemoteConfigHelper;
import com.vm.shadowsocks.vip.VipHelper;

import util.android.ToolboxLog;
import util.com.analytics.events.EventTracker;

public class AdManager {
    public static AdDialog showDialog(Activity activity, DialogInterface.OnKeyListener onKeyListener) {
        DisconnectAdDialog dialog = null;
        try {
            dialog = new DisconnectAdDialog(activity);
            dialog.setOnKeyListener(onKeyListener);
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        try {
            EventTracker.logEvent(activity.getApplicationContext(), "V1_home_stoppu");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return dialog;
    }

    public static void showInterstitial(Context context) {
        ToolboxLog.info("AdManager", "ANR::INTER::showInterstitial");
        // A gas level of exactly 100 returns before remote config is read; any other level falls
        // through to the flag check.
        if (100 == VipHelper.getInstance(context).getGasLevel()) return;
        //showInterstitial, 免费用户才显示插页广告
        if (RemoteConfigHelper.getInstance().isInterstitialEnabled()) {
            ToolboxLog.info("AdManager", "ANR::INTER::showInterstitial");
            AdManager2.getInstance(context).showInterstitial();
        }
    }

}
