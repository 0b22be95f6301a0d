/*
 * Acts as a headless trampoline for taps on notifications posted by Notifier.show. It reads the
 * notification id from the intent, logs an analytics event for two specific ids, opens
 * SplashActivity and finishes immediately.
 */
package com.vm.shadowsocks.notifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vm.shadowsocks.ui.SplashActivity;

import util.android.ToolboxLog;
import util.android.app.ActivityLauncher;
import util.com.analytics.events.EventTracker;

public class NotifierAction2Activity extends Activity {

    private int notifyId;

    private Context getAppContext() {
        return getApplicationContext();
    }

    private void handleAction() {
        ToolboxLog.info(TAG, "RETRY::action");

        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        // When the extra is absent, the id falls back to the ongoing notification's id. Ids other
        // than the two cases log nothing, and every path still reaches SplashActivity.
        notifyId = intent.getIntExtra("id", 2018717);
        ToolboxLog.info(TAG, "RETRY::action, mId=" + notifyId);

        switch (notifyId) {
            case 20181022:
                EventTracker.logEvent(getAppContext(), "V2_disconnect_noti_check");
                break;
            case 20190314:
                EventTracker.logEvent(getAppContext(), "V2_conted_fail_noti_check");
                break;
        }

        ActivityLauncher.startActivity(getAppContext(), SplashActivity.class);
    }

    private static final String TAG = "NotifierActionActivity";

    /**
     * Calling finish in finally closes the activity even if handling throws, so no empty screen
     * stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            handleAction();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }
}
