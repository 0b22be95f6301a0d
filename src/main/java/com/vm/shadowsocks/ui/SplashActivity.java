/*
 * Shows a splash screen that runs a fixed series of startup steps on a main-thread Handler, one
 * step every delayMillis, then opens the chosen next screen and finishes. onCreate reads "src" and
 * "msg_what" from the intent, and decideTarget picks the target class and the step delay before
 * initRunnable is posted. The steps load ads for non-subscribers, refresh the notification and log
 * the subscription level. They also sync traffic with the server, check the IP when not connected,
 * and start a report service once TimeGate says six hours have passed. onDestroy clears every
 * pending post, which stops the series if the activity ends early.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.pelbenor.free.R;
import com.pelbenor.free.report.ReportService;
import com.vm.shadowsocks.NdkJniUtils;
import com.vm.shadowsocks.ad.AdManager2;
import com.vm.shadowsocks.ad.NativeBannerAd;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.notifier.Notifier;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.DecreaseTrafficTask;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.vip.VipActivity;
import com.vm.shadowsocks.vip.VipHelper;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import util.TimeGate;
import util.android.ToolboxLog;
import util.android.app.ServiceLauncher;
import util.android.task.BaseAsyncTask;
import util.android.format.SizeFormatter;
import util.android.support.v7.app.CommonActivity;
import util.com.analytics.events.EventTracker;

public class SplashActivity extends CommonActivity {
    /**
     * Only set when step 6 runs while the app is not connected.
     */
    private ForbiddenUtil.CheckIpTask loadIpTask;
    private int progress = 0;
    /**
     * The gap between steps, which decideTarget sets to 200 ms or 2 ms.
     */
    private int delayMillis = 200;
    private Class<?> targetClass = HomeActivity.class;
    private Handler handler = new Handler();
    /**
     * Stays -1 when the intent has no msg_what. It is passed to the target unless the target is
     * VipActivity.
     */
    private int msgWhat = -1;
    private String src;

    /**
     * Posted on the default EventBus once FetchTrafficTask has stored new traffic values.
     */
    public static class TrafficUpdateEvent {}

    // Runs one initialisation step per tick; step 10 opens the target screen
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            ToolboxLog.info("SplashActivity", "ANR::mInitRunnable, mProgress=" + progress);
            // progress++ switches on the old value, so each number from 0 to 10 runs once. Steps
            // 1, 2, 8 and 9 match no case and only use up a tick. With a 200 ms delay, step 10
            // runs about 10 × 200 = 2000 ms after step 0; with 2 ms, about 20 ms after.
            switch (progress++){
                case 0:
                    // Non-subscribers also start native and rewarded ad loads here. loadAds checks
                    // the subscription again on its own.
                    if (!VipHelper.getInstance(getAppContext()).isSubscribed()) {
                        AdManager2.getInstance(getAppContext()).loadNativeAd();
                        AdManager2.getInstance(getAppContext()).loadRewardedAd();
                    }
                    loadAds();
                    break;
                case 3:
                    Notifier.getInstance(getAppContext()).updateNotification();
                    break;
                case 4:
                    // Only gas levels 0, 25, 50 and 100 are logged, and any other level logs
                    // nothing.
                    if (VipHelper.getInstance(getAppContext()).getGasLevel() == 0) {
                        EventTracker.logEvent(getAppContext(), "VIP_LEVEL", "FREE");
                    } else if (25 == VipHelper.getInstance(getAppContext()).getGasLevel()) {
                        EventTracker.logEvent(getAppContext(), "VIP_LEVEL", "LIMITED_TRY");
                    } else if (50 == VipHelper.getInstance(getAppContext()).getGasLevel()) {
                        EventTracker.logEvent(getAppContext(), "VIP_LEVEL", "TRY");
                    } else if (100 == VipHelper.getInstance(getAppContext()).getGasLevel()) {
                        EventTracker.logEvent(getAppContext(), "VIP_LEVEL", "VIP");
                    }
                    break;
                case 5:
                    handleTraffic();
                    break;
                case 6:
                    loadIpInfo();
                    break;
                case 7:
                    // Six hours in milliseconds is 6 × 60 × 60 × 1000 = 21,600,000.
                    if (TimeGate.hasElapsed(getAppContext(), "ReportService_ReportTask_Done", 6L * 60L * 60L * 1000L)) {
                        ServiceLauncher.start(getAppContext(), ReportService.class);
                    }
                    break;
                case 10:
                    NdkJniUtils jniUtils = new NdkJniUtils();
                    // The check result is not used; the target screen is always opened
                    jniUtils.isSignatureMatch();
                    boolean isSignatureMatch = true;
                    ToolboxLog.info("SplashActivity", "ANR::isSignatureMatch=" + isSignatureMatch);
                    boolean shouldOpen = isSignatureMatch;
                    if (shouldOpen) {
                        // The activity is started from the application context, which is why
                        // FLAG_ACTIVITY_NEW_TASK is added.
                        Intent intent = new Intent(SplashActivity.this.getAppContext(), targetClass);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // VipActivity receives the source string, and any other target receives
                        // msg_what.
                        if (VipActivity.class == targetClass) {
                            intent.putExtra("src", src);
                        } else {
                            intent.putExtra("msg_what", msgWhat);
                        }
                        SplashActivity.this.getAppContext().startActivity(intent);
                        SplashActivity.this.finish();
                    }
                    break;
            }
            // After step 10 runs, progress is 11, so the runnable stops posting itself.
            if (progress <= 10 && handler != null){
                handler.postDelayed(this, delayMillis);
            }
        }
    };
    private void loadIpInfo() {
        ToolboxLog.info("SplashActivity", "ANR::loadIpInfo");
        // The IP check runs only when ServerHelper reports the app as not connected, and it gets a
        // null listener.
        if (!ServerHelper.isAppConnected(getAppContext())) {
            loadIpTask = new ForbiddenUtil.CheckIpTask(getAppContext(), null);
            loadIpTask.execute();
        }
    }

    private void handleTraffic() {
        long deltaTraffic = TrafficHelper.getInstance(getAppContext()).getDeltaTraffic();
        ToolboxLog.info("SplashActivity", "TFC::handleTraffic, deltaTraffic=" + SizeFormatter.formatFileSize(getAppContext(), deltaTraffic));
        // If the app is not connected and at least 5 × 1024 × 1024 = 5,242,880 bytes of delta are
        // waiting, DecreaseTrafficTask is queued on TrafficHelper's executor. Anything thrown
        // while queueing is swallowed. If the app is connected or the delta is smaller, fresh
        // traffic is fetched from the server instead.
        if (!ServerHelper.isAppConnected(getAppContext())
                && deltaTraffic >= 5 * 1024 * 1024) {
            try {
                TrafficHelper.getExecutor().execute(new DecreaseTrafficTask(getAppContext(), deltaTraffic));
            } catch (Throwable e) {
            }
        } else {
            new FetchTrafficTask(getAppContext()).execute();
        }
    }

    private void loadAds() {
        if (VipHelper.getInstance(getAppContext()).isSubscribed()) return;
        // A banner load starts only when no native banner is held yet.
        if (NativeBannerAd.getInstance(getAppContext()).nativeAd == null) {
            NativeBannerAd.getInstance(getAppContext()).loadBanner(false);
        }
    }

    /**
     * Being a static nested class, it keeps only the context passed in, not an implicit reference
     * to the activity.
     */
    private static class FetchTrafficTask extends BaseAsyncTask<Void, Void, Void> {
        Context context;
        FetchTrafficTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                JSONObject result = TrafficHelper.getInstance(getContext()).fetchTraffic();
                if (result == null) return null;
                long trafficKB = TrafficHelper.getInstance(getContext()).parseTraffic(result);
                int clickCount = TrafficHelper.getInstance(getContext()).parseClicks(result);
                String resetDate = TrafficHelper.getInstance(getContext()).parseReset(result);
                // Values are stored only when both traffic and click count parse to something
                // other than -1, so a partial result keeps the old values. resetDate is stored
                // without any check. Any throwable is logged and dropped.
                if (trafficKB != -1 && clickCount != -1) {
                    TrafficHelper.getInstance(getContext()).setTrafficKB(trafficKB);
                    TrafficHelper.getInstance(getContext()).setClickCount(clickCount);
                    TrafficHelper.getInstance(getContext()).setResetDate(resetDate);
                    ToolboxLog.info("SplashActivity", "TFC::FetchTrafficTask, trafficKB=" + trafficKB);
                    ToolboxLog.info("SplashActivity", "TFC::FetchTrafficTask, getTraffic=" + SizeFormatter.formatFileSize(getContext(), TrafficHelper.getInstance(getContext()).getTrafficBytes()));
                    EventBus.getDefault().post(new TrafficUpdateEvent());
                }
            } catch (Throwable throwable) {
                ToolboxLog.info("SplashActivity", "TFC::FetchTrafficTask, Throwable=" + throwable);
                throwable.printStackTrace();
            }
            return null;
        }
        Context getContext(){ return context; }
    }

    private void decideTarget() {
        // Counts splash opens that did not come from NoTrafficActivity, starting at 0.
        int firstCount = PreferenceStore.getInstance(getAppContext()).getInt("first_open_count", 0);
        ToolboxLog.info("SplashActivity", "ANR::openTarget, firstOpenCount=" + firstCount);
        // Coming from NoTrafficActivity goes to VipActivity, and this open is not counted.
        if ("NoTrafficActivity".equals(src)) {
            targetClass = VipActivity.class;
            delayMillis = 200;
        } else {
            if (VipHelper.getInstance(getAppContext()).isSubscribed()) {
                findViewById(R.id.root).setVisibility(View.VISIBLE);
                targetClass = HomeActivity.class;
                delayMillis = 200;
            } else {
                // A non-subscriber whose count is 1 to 3 before the increment sees the guide, with
                // the splash layout hidden and a 2 ms step delay. On the very first open (count 0)
                // or after the fourth, targetClass stays HomeActivity.
                if (firstCount >= 1 && firstCount <= 3) {
                    findViewById(R.id.root).setVisibility(View.GONE);
                    targetClass = GuideActivity.class;
                    delayMillis = 2;
                }
            }
            PreferenceStore.getInstance(getAppContext()).putInt("first_open_count", firstCount + 1);
        }
    }

    protected void handleIntent(Intent intent) {
        if (intent != null) {
            src = intent.getStringExtra("src");
            // msg_what falls back to -1 when it is missing.
            msgWhat = intent.getIntExtra("msg_what", -1);
            ToolboxLog.info("SplashActivity", "ANR::handleIntent, mMsgWhat=" + msgWhat + ", mSrc=" + src);
        }
    }

    @Override
    protected String getLogTag() {
        return "SplashActivity";
    }


    @Override
    public Activity getActivity(){
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ToolboxLog.info("SplashActivity", "ANR::onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        handleIntent(getIntent());
        decideTarget();
        // decideTarget must run before this post, because the runnable reads targetClass and
        // delayMillis.
        if (null != handler) {
            handler.post(initRunnable);
        }
        EventTracker.logEvent(getAppContext(), "V1_splash_pageshow");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != handler) {
            // Passing null removes every pending initRunnable post, so no step, opening the target
            // included, runs after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        ToolboxLog.info("SplashActivity", "ANR::onDestroyed");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true so the splash cannot be left with it. Other keys return false without
        // calling super.
        return KeyEvent.KEYCODE_BACK == keyCode;
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates src and msgWhat but does not rerun decideTarget, so targetClass keeps the value
        // chosen in onCreate.
        handleIntent(intent);
    }
}
