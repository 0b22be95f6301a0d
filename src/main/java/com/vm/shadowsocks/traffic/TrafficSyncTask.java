/*
 * Pushes the stored click count to the traffic endpoint in doWork, then in onDone grants a
 * rewarded-video bonus locally and notifies the optional callback. The server response from doWork
 * is not applied to preferences here.
 */
package com.vm.shadowsocks.traffic;

import android.content.Context;

import com.vm.shadowsocks.ad.AdManager2;

import util.android.task.BaseAsyncTask;
import util.android.task.TaskCallback;

public class TrafficSyncTask extends BaseAsyncTask<Void, Void, Void> {
    Context context;
    TaskCallback callback;

    public TrafficSyncTask(Context context, TaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Void doWork(Void... voids) {
        try {
            int clickCount =  TrafficHelper.getInstance(getContext()).getClickCount();
            // A count below zero skips the server call. The decrement in onDone reaches -1 when
            // the stored count is 0.
            if (clickCount >= 0) {
                TrafficHelper.getInstance(getContext()).increaseTraffic(clickCount);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onDone() {
        try {
            if (AdManager2.getInstance(getContext()).rewardedVideo.rewardItem != null) {
                // 增加奖励流量
                long traffic = TrafficHelper.getInstance(getContext()).getTraffic() + 1024 * 50;
                TrafficHelper.getInstance(getContext()).setTrafficKB(traffic);
                int clickCount = TrafficHelper.getInstance(context).getClickCount() - 1;
                TrafficHelper.getInstance(context).setClickCount(clickCount);
            }


            // Errors above are swallowed silently, and if one occurs first the callback is
            // skipped.
            if (callback != null) {
                callback.onComplete();
            }
        } catch (Throwable t) {

        }
    }

    public Context getContext() {
        return context;
    }
}
