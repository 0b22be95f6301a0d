/*
 * Reports used traffic to the server and, if the server accepts it, brings local traffic state in
 * line. run() converts the amount given at construction to kilobytes and sends it through
 * TrafficHelper.decreaseTraffic. When the JSON code is 200, it shrinks the pending local delta,
 * copies the server's traffic and click figures into preferences, posts a TrafficUpdateEvent and
 * logs an analytics event. Failures inside the main try are caught and logged, and the local state
 * is left as it was.
 */
package com.vm.shadowsocks.traffic;

import android.content.Context;
import android.os.Bundle;

import com.vm.shadowsocks.ui.AboutActivity;
import com.vm.shadowsocks.ui.SplashActivity;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import util.android.ToolboxLog;
import util.android.format.SizeFormatter;
import util.com.analytics.events.EventTracker;

public class DecreaseTrafficTask implements Runnable {
    private final Context context;
    private long amount;

    public DecreaseTrafficTask(Context context, long amount) {
        this.context = context;
        this.amount = amount;
    }

    private Context getContext() {
        return context;
    }

    @Override
    public void run() {
        try {
            ToolboxLog.info("DecreaseTrafficTask", "TFC::DecreaseTrafficTask  ===================================================");
            ToolboxLog.info("DecreaseTrafficTask", "TFC::DecreaseTrafficTask, traffic=" + SizeFormatter.formatFileSize(getContext(),
                    TrafficHelper.getInstance(getContext()).getTrafficBytes()));

            // deltaTrafficKB is both the figure sent to the server and the figure later removed
            // from the pending delta, so the two always match.
            long deltaTrafficKB = SizeFormatter.toKilobytes(amount);
            ToolboxLog.info("DecreaseTrafficTask", "TFC::DecreaseTrafficTask, deltaTrafficKB=" + deltaTrafficKB);
            JSONObject res = TrafficHelper.getInstance(getContext()).decreaseTraffic(deltaTrafficKB);
            ToolboxLog.info("DecreaseTrafficTask", "OV::TFC::DecreaseTrafficTask, res=" + res);

            // code is a field of the response JSON, not the HTTP status, which decreaseTraffic
            // already required to be 200. If the field is missing, JSONException jumps to the
            // catch and nothing local changes.
            if (res != null && res.getInt("code") == 200) {
                // The delta is kept in bytes, so the reported kilobytes are scaled back by 1024:
                // reporting 3 KB removes 3072. This happens only after the server accepts, so a
                // failed call leaves the usage in the delta.
                TrafficHelper.getInstance(getContext()).addDeltaTraffic(-deltaTrafficKB * 1024);

                // parseTraffic and parseClicks return -1 when their field is absent. That sentinel
                // is skipped, so the stored values are kept rather than overwritten.
                long traffic = TrafficHelper.getInstance(getContext()).parseTraffic(res);
                if (traffic != -1) TrafficHelper.getInstance(getContext()).setTrafficKB(traffic);
                int click = TrafficHelper.getInstance(getContext()).parseClicks(res);
                if (click != -1) TrafficHelper.getInstance(getContext()).setClickCount(click);

                EventBus.getDefault().post(new SplashActivity.TrafficUpdateEvent());

                Bundle bundle = new Bundle();
                bundle.putLong("value", amount);
                bundle.putString("server", AboutActivity.getDeviceInfo(getContext()));
                // The event logs the original amount, not the kilobyte figure.
                EventTracker.logEvent(context, "v2_traffic_spend", bundle);
            }
        } catch (Throwable t) {
            ToolboxLog.info("DecreaseTrafficTask", "TFC::DecreaseTrafficTask, Throwable=" + t);
            t.printStackTrace();
        }

        // Runs whether or not the report succeeded, logging the balance after the attempt.
        ToolboxLog.info("DecreaseTrafficTask", "TFC::DecreaseTrafficTask, res=" + SizeFormatter.formatFileSize(getContext(),
                TrafficHelper.getInstance(getContext()).getTrafficBytes()));
    }
}
