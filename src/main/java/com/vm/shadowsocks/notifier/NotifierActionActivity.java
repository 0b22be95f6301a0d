/*
 * Handles a tap on the ongoing status notification without showing any screen of its own. For
 * subscribers it toggles the VPN directly: it stops OpenVPN when connected, and otherwise runs
 * ConnectTask off the main thread, which picks a server and starts the VPN service.
 * Non-subscribers, and subscribers without VPN permission, are sent to SplashActivity with a
 * msg_what extra that reflects the current connection state. The activity finishes in onCreate,
 * whatever the outcome.
 */
package com.vm.shadowsocks.notifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pelbenor.free.R;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.db.ServerInfo;
import com.vm.shadowsocks.server.Server;
import com.vm.shadowsocks.ui.HomeActivity;
import com.vm.shadowsocks.ui.SplashActivity;
import com.vm.shadowsocks.vip.VipHelper;

import util.android.ToolboxLog;
import util.android.task.BaseAsyncTask;
import util.com.analytics.events.EventTracker;

public class NotifierActionActivity extends Activity {

    private Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * A null intent means nothing is done. Otherwise subscription status alone decides between
     * toggling directly and going through the splash screen.
     */
    private void handleIntent() {
        if (getIntent() == null) {
            return;
        }

        if (VipHelper.getInstance(getAppContext()).isSubscribed()) {
            toggleConnection();
        } else {
            startSplash();
        }
    }

    /**
     * Set in doInBackground and read in onPostExecute; the AsyncTask ordering makes the background
     * write visible to the main-thread read.
     */
    private class ConnectTask extends BaseAsyncTask<Void, Void, Void> {

        Server profile;

        @Override
        protected Void doInBackground(Void... args) {
            try {
                ToolboxLog.info(TAG, "VPN::ConnectTask doInBackground ");
                // Best-server mode loads an automatically chosen server, and other modes load the
                // saved one.
                profile = ServerHelper.isBestServerMode(getAppContext()) ? ServerHelper.loadServerAuto(getAppContext(), true) : ServerHelper.loadServer(getAppContext());
                // A server whose host equals its default host is not started. onPostExecute makes
                // the same comparison and shows the port-failure toast in that case.
                if (!profile.getDefaultHost().equals(profile.getHost())) {
                    ServerHelper.startVpnService(getAppContext(), profile);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                HomeActivity.reportConnectException(getAppContext(), e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                Toast.makeText(getAppContext(), R.string.home_activity_connecting, Toast.LENGTH_LONG).show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * The profile stays null if loading threw before assignment, and then no toast appears.
         * Because the host test matches doInBackground, the connected toast appears only when the
         * service was started.
         */
        @Override
        protected void onPostExecute(Void v) {
            if (profile != null) {
                if (!profile.getHost().equals(profile.getDefaultHost())) {
                    Toast.makeText(getAppContext(), R.string.home_activity_connected, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getAppContext(), R.string.home_toast_port_fail, Toast.LENGTH_LONG).show();
                    EventTracker.logEvent(getAppContext(), "V2_connect_fail_toast");
                }
            }
        }
    }

    private void toggleConnection() {
        if (ServerHelper.isAppConnected(getAppContext())) {
            // The running flag is cleared before OpenVPN is asked to stop.
            LocalVpnService.IsRunning = false;
            de.blinkt.openvpn.OpenVpnManager.stop(getAppContext());
            EventTracker.logEvent(getAppContext(), "V1_noti_off");
            Toast.makeText(getAppContext(), R.string.home_activity_disconnected, Toast.LENGTH_LONG).show();
        } else {
            // Without VPN permission, startSplash runs instead, where the not-connected branch
            // sets msg_what to 1.
            if (ServerHelper.isVpnPermissionGranted(getAppContext())) {
                new ConnectTask().execute(new Void[0]);
                EventTracker.logEvent(getAppContext(), "V1_noti_on");
            } else {
                startSplash();
            }
        }
    }

    /**
     * msg_what is 2 when currently connected and 1 otherwise, and the analytics event name follows
     * the same split as toggleConnection.
     */
    private void startSplash() {
        Intent intent = new Intent(getAppContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (ServerHelper.isAppConnected(getAppContext())) {
            intent.putExtra("msg_what", 2);
            EventTracker.logEvent(getAppContext(), "V1_noti_off");
        } else {
            intent.putExtra("msg_what", 1);
            EventTracker.logEvent(getAppContext(), "V1_noti_on");
        }

        getAppContext().startActivity(intent);
    }

    private static final String TAG = "NotifierActionActivity";

    /**
     * The activity always finishes, even if handleIntent throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            handleIntent();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }
}
