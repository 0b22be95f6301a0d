/*
 * Bound service that listens to OpenVPN byte-count and state callbacks from VpnStatus while it
 * exists: it registers both listeners in onCreate and removes them in onDestroy. Byte counts go to
 * onTrafficUpdated, which adds to the traffic total held by TrafficHelper. When a non-VIP user
 * runs out, it stops the tunnel and opens NoTrafficActivity, and from time to time it queues a
 * DecreaseTrafficTask. State changes start or stop a Handler loop that reposts itself and
 * publishes the elapsed connection time on the EventBus once per second. Binding returns a shared
 * IServiceStatus stub.
 */
package com.pelbenor.free.status;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.DecreaseTrafficTask;
import com.vm.shadowsocks.traffic.NoTrafficActivity;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.ui.ConnectTimeHelper;
import com.vm.shadowsocks.vip.VipHelper;

import util.TimeGate;
import util.android.ToolboxLog;
import util.android.app.ActivityLauncher;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IServiceStatus;
import de.blinkt.openvpn.core.IStatusCallbacks;
import de.blinkt.openvpn.core.PasswordCache;
import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

/**
 * Service to keep OpenVPN Status like Traffic Info and VPN Connection Time
 */

public class StatusService extends Service {
    private static final String TAG = "StatusService";

    /**
     * Drives the time loop: it starts on connect when the stored protocol is the first one, and
     * stops on disconnect.
     */
    private VpnStatus.StateListener vpnStateListener;
    /**
     * Message code that handleMessage checks and reposts; a message with any other code is
     * ignored.
     */
    private static int timeLoopMessageId;
    private Handler timeLoopHandler;

    public StatusService() {
        // Forwards each VpnStatus byte-count callback to onTrafficUpdated, where only the two diff
        // values are added to the traffic total.
        trafficListener = (totalRx, totalTx, diffIn, diffOut) -> {
            onTrafficUpdated(totalRx, totalTx, diffIn, diffOut);
        };
        vpnStateListener = new VpnStatus.StateListener() {
            @Override
            public void setConnectedVPN(String msg) {
            }

            @Override
            public void updateState(String time, String msg, int id, ConnectionStatus level) {

                // 当OpenVPN状态改变时，会调这个方法
                Crashlytics.log(Log.DEBUG, TAG, "OV::TIME::updateState, level="+level);
                PreferenceStore preferenceStore = PreferenceStore.getInstance(getAppContext());
                // Starting needs both the first protocol and the connected level, while stopping
                // happens on not-connected whatever the protocol, so other levels leave the loop
                // as it is.
                if (preferenceStore.isProtocolOne() &&
                        level == ConnectionStatus.LEVEL_CONNECTED) {
                    startTimeLoop();
                } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                    stopTimeLoop();
                }
            }
        };

        timeLoopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ToolboxLog.info(TAG, "TIME::mTimeLoopHandler, hashCode=" + hashCode());
                // The next tick is scheduled before the event is posted, so the loop keeps running
                // once per second until stopTimeLoop clears the queue.
                if (timeLoopMessageId == msg.what) {
                    sendMessageDelayed(obtainMessage(timeLoopMessageId), 1000);
                    // Each tick publishes the elapsed time computed by ConnectTimeHelper rather
                    // than a counter kept in this service.
                    EventBus.getDefault().post(new LocalVpnService.TimeLoopEvent(ConnectTimeHelper.getElapsedMillis(getAppContext())));
                }
            }
        };
    }

    private VpnStatus.ByteCountListener trafficListener;

    private void onTrafficUpdated(long totalRx, long totalTx, long diffIn, long diffOut) {
        ToolboxLog.info(TAG, "OV::TFC::TimeLoopEvent, getVpnProtocol=" + PreferenceStore.getInstance(getAppContext()).getVpnProtocol());
        // Traffic is counted only for protocol 1; byte counts under any other protocol are dropped
        // before anything is added.
        if (PreferenceStore.getInstance(getAppContext()).getVpnProtocol() != 1) {
            return;
        }

        TrafficHelper trafficHelper = TrafficHelper.getInstance(getAppContext());
        // Adds both directions of this callback's delta to the pending total that a later
        // DecreaseTrafficTask deducts.
        trafficHelper.addDeltaTraffic(diffIn + diffOut);
        ToolboxLog.info(TAG, "OV::TFC::TimeLoopEvent, getDeltaTraffic="+ TrafficHelper.getInstance(getAppContext()).getDeltaTraffic());

        // VIP users are not cut off here; others have the tunnel stopped and the no-traffic screen
        // opened once remaining traffic is zero or below, and the deduction check below still runs
        // afterwards.
        if (!VipHelper.getInstance(getAppContext()).isVip()) {
            if (TrafficHelper.getInstance(getAppContext()).getRemainingTraffic() <= 0) {
                de.blinkt.openvpn.OpenVpnManager.stop(getAppContext());
                ActivityLauncher.start(getAppContext(), NoTrafficActivity.class);
            }
        }

        // TimeGate decides whether this call may try a deduction, keyed by the task name, so not
        // every byte-count callback queues one.
        if (TimeGate.tryPass(getAppContext(), "DecreaseTrafficTask", 100, true)) {
            // 扣减流量
            long traffic = TrafficHelper.getInstance(getAppContext()).getDeltaTraffic();
            // Only pending totals of at least 5 * 1024 * 1024 = 5,242,880 bytes are deducted;
            // smaller totals keep growing until a later callback passes the gate with enough.
            if (traffic >= 5 * 1024 * 1024) {
                // A failed submission is swallowed so it does not propagate out of the VpnStatus
                // listener.
                try {
                    TrafficHelper.getExecutor()
                            .execute(new DecreaseTrafficTask(getAppContext(), traffic));
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private Context getAppContext() {
        return this.getApplicationContext();
    }

    /**
     * Clears any pending tick before sending a fresh one, so repeated connect callbacks restart
     * the loop instead of stacking several.
     */
    public void startTimeLoop() {
        ToolboxLog.info(TAG, "TIME::startTimeLoop ");
        if (timeLoopHandler != null) {
            timeLoopHandler.removeCallbacksAndMessages(null);
            Message message = timeLoopHandler.obtainMessage(timeLoopMessageId);
            message.sendToTarget();
        }
    }

    /**
     * Removing all callbacks and messages also drops the already-scheduled next tick, which ends
     * the loop.
     */
    public void stopTimeLoop() {
        ToolboxLog.info(TAG, "TIME::stopTimeLoop ");
        if (timeLoopHandler != null) {
            timeLoopHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        ToolboxLog.info(TAG, "onBind");
        // Every binding gets the same static stub, which holds no reference to this service
        // instance.
        return statusCallbackStub;
    }

    private static final IServiceStatus.Stub statusCallbackStub = new IServiceStatus.Stub() {
        @Override
        public ParcelFileDescriptor registerStatusCallback(IStatusCallbacks callback) throws RemoteException {
            ToolboxLog.info(TAG, "registerStatusCallback");
            // Returns no descriptor; the callback object is only logged, not kept.
            return null;
        }

        @Override
        public void unregisterStatusCallback(IStatusCallbacks callback) throws RemoteException {
            ToolboxLog.info(TAG, "unregisterStatusCallback");
        }

        @Override
        public String getLastConnectedVPN() throws RemoteException {
            ToolboxLog.info(TAG, "getLastConnectedVPN");
            return VpnStatus.getLastConnectedVPNProfile();
        }

        @Override
        public void setCachedPassword(String uuid, int type, String password) {
            ToolboxLog.info(TAG, "setCachedPassword");
            // Stores the password in the OpenVPN PasswordCache under the profile uuid and type.
            PasswordCache.setCachedPassword(uuid, type, password);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ToolboxLog.info(TAG, "TIME::onCreate");
        // Listeners are attached only between onCreate and onDestroy, so traffic and time tracking
        // run only while the service exists.
        VpnStatus.addByteCountListener(trafficListener);
        VpnStatus.addStateListener(vpnStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ToolboxLog.info(TAG, "TIME::onDestroy");
        // Unregisters the same listener instances added in onCreate, so VpnStatus stops calling
        // into a destroyed service.
        VpnStatus.removeByteCountListener(trafficListener);
        VpnStatus.removeStateListener(vpnStateListener);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ToolboxLog.info(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
}
