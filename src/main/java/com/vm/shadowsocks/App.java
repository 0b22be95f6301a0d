/*
 * Application class that installs a crash handler and prepares OpenVPN in every process; in the
 * main process it also sets up the server database, notifications, analytics and VPN status
 * listeners. Its OpenVPN state listener binds StatusService when the tunnel connects and unbinds
 * it when the tunnel drops, so traffic and time tracking exist only while connected. The same
 * listener reports a connected event parsed from the status message. A Shadowsocks status listener
 * refreshes the server list and posts a link log on connect. onTerminate removes the listeners and
 * releases the speed test.
 */
package com.vm.shadowsocks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelbenor.free.commonlib.CommonApp;
import com.pelbenor.free.status.StatusService;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.crash.CrashHandlerInstaller;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.db.ServerListDbHelper;
import com.vm.shadowsocks.notifier.Notifier;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.event.EventReporter;
import com.vm.shadowsocks.speed.SpeedTest;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.StatusListener;
import de.blinkt.openvpn.core.VpnStatus;

import util.android.ToolboxLog;
import util.android.app.AppInfo;
import util.android.app.LocaleUtil;
import util.android.device.DeviceUtils;
import util.com.analytics.events.EventTracker;

public class App extends CommonApp {

    /**
     * Records whether bindService reported success, so an unbind is attempted only for a recorded
     * binding and at most once per bind.
     */
    private boolean isStatusServiceBound;
    /**
     * Holds the StatusListener created and initialised in initOpenVpn.
     */
    private StatusListener statusListener;
    private VpnStatus.StateListener vpnStateListener = new VpnStatus.StateListener() {
        @Override
        public void setConnectedVPN(String msg) {

        }

        @Override
        public void updateState(String time, String msg, int id, ConnectionStatus level) {

            ToolboxLog.info("App", "OV::STATUS::updateState, level=" + level + ", logMessage=" + msg);
            // Only protocol 1 drives binding and reporting; state changes under other protocols
            // are ignored.
            if (PreferenceStore.getInstance(getAppContext()).getVpnProtocol() != 1) {
                return;
            }

            if (level == ConnectionStatus.LEVEL_CONNECTED) {
                // Binding with auto-create creates StatusService, which then registers its own
                // traffic and state listeners.
                bindStatusService(getAppContext());
                sendConnectedEvent(msg);
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                // Unbinding releases this app's hold on StatusService; the notification is then
                // refreshed for the disconnected state.
                unbindStatusService(getAppContext());
                Notifier.getInstance(getAppContext()).updateNotification();
            } else if (level == ConnectionStatus.LEVEL_START) {

            }
        }

        private void sendConnectedEvent(String message) {
            try {
                ToolboxLog.info("App", "OV::sendConnectedEvent, message=" + message);
                // SUCCESS,
                // 1492795743531,
                // <server ip>,
                // 1195, udp[AF_INET]:1195,
                // <token>

                String[] results = message.split(",");
                // Needs exactly six comma-separated fields, the first being SUCCESS. With the
                // sample above, results[2] is the server ip and results[3] is 1195, giving
                // "ov:<server ip>:1195". Any other shape sends nothing.
                if (results.length == 6 && results[0].equals("SUCCESS")) {
                    String server = "ov:" + results[2] + ":" + results[3];
                    PreferenceStore preferenceStore = PreferenceStore.getInstance(getAppContext());
                    String country = preferenceStore.getIpInfoCountry();

                    Bundle params = new Bundle();
                    params.putString("server", server);
                    EventTracker.track(getAppContext(), "V1_home_connected", params);
                    // The same server string goes to both the analytics tracker and the event
                    // reporter; the reporter also gets the stored IP country and 1000.
                    EventReporter.report(getAppContext(), "V1_home_connected", server, country, 1000);
                }
            } catch (Throwable e) {
                // Parsing or tracking errors are printed and swallowed so a malformed message
                // cannot break the state callback.
                e.printStackTrace();
            }
        }
    };

    /**
     * Both callbacks are empty: the binding only keeps StatusService alive, and the binder it
     * returns is not used here.
     */
    private ServiceConnection statusServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private void bindStatusService(Context context) {
        try {
            ToolboxLog.info("App", "CRASH::bindStatusService");
            // Stores bindService's result; if an exception is thrown, the flag keeps its previous
            // value.
            isStatusServiceBound = context.bindService(new Intent(context, StatusService.class), statusServiceConnection, BIND_AUTO_CREATE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void unbindStatusService(Context context) {
        try {
            ToolboxLog.info("App", "CRASH::unbindStatusService, isBindStatusService=" + isStatusServiceBound);
            // Skips unbinding when no successful bind was recorded, for example a not-connected
            // state before any connect; the flag is cleared only after unbindService returns.
            if (isStatusServiceBound) {
                context.unbindService(statusServiceConnection);
                isStatusServiceBound = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ToolboxLog.error("App", "CRASH::unbindStatusService, Throwable=" + e);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before onCreate, so classes in
        // secondary dex files can load.
        MultiDex.install(this);
    }

    private void reportDeviceInfo() {
        // Attaches the device id, the signature and the setting language as custom keys on crash
        // reports.
        Crashlytics.setString("aid", DeviceUtils.getAndroidId(getAppContext()));
        Crashlytics.setString("sign", AppInfo.getSignature(getAppContext()));
        Crashlytics.setString("setting_language", LocaleUtil.getSettingLanguage(getAppContext()));
    }

    private LocalVpnService.onStatusChangedListener shadowsocksStatusListener = new LocalVpnService.onStatusChangedListener() {

        @Override
        public void onStatusChanged(String status, LocalVpnService.STATUS state) {
            Crashlytics.log(Log.DEBUG, "App", "BW::onStatusChanged, status=" + state);

            if (LocalVpnService.STATUS.CONNECTED == state) {
                // On a Shadowsocks connect, the server list update is submitted only when
                // ServerHelper says it is due, while the link log is posted on every connect; both
                // go through EventReporter.submit.
                if (ServerHelper.shouldUpdateServers(App.this.getAppContext())) {
                    EventReporter.submit(() -> ServerHelper.updateServers(App.this.getAppContext()));
                }
                EventReporter.submit(() -> {
                    ServerHelper.postLinkLog(App.this.getAppContext());
                });
            }
        }

        @Override
        public void onLogReceived(String logString) {

        }
    };

    private void initNotifierListener() {
        ToolboxLog.info("App", "ANR::initNotifierListener");
        Notifier.getInstance(this.getAppContext()).registerListener();
    }

    private void initShadowSocksStatusListener() {
        ToolboxLog.info("App", "ANR::initShadowSocksStatusListener");
        LocalVpnService.addOnStatusChangedListener(shadowsocksStatusListener);
    }

    private void initCrashHandler() {
        ToolboxLog.info("Notifier", "ANR::initCrashHandler");
        try {
            // The previous default handler is captured before installation and handed to the
            // installer along with the context.
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            new CrashHandlerInstaller(this.getApplicationContext(), previousHandler).install();
        } catch (Throwable ignored) {
        }
    }

    private void initOnCreateEvent() {
        ToolboxLog.info("App", "ANR::initOnCreateEvent");
        try {
            Bundle params = new Bundle();
            // Tracks app creation with the app signature; any failure is ignored so startup
            // continues.
            params.putString("sign", AppInfo.getSignature(this.getAppContext()));
            EventTracker.track(this.getAppContext(), "App_onCreate", params);
        } catch (Throwable ignored) {
        }
    }

    private void initLeakCanary() {
        ToolboxLog.info("App", "ANR::initLeakCanary");
    }

    private void initPlaceholder() {
    }

    public static boolean isInitialized = false;

    public void initOpenVpn() {
        try {
            // PRNGFixes has its own guard, so a failure there does not prevent the StatusListener
            // setup below.
            PRNGFixes.apply();
        } catch (Throwable e) {
            e.printStackTrace();
            Log.i("App", "SDK28::initOpenVPN, Throwable = " + e);
        }

        try {
            statusListener = new StatusListener();
            statusListener.init(this.getApplicationContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void registerVpnStateListener() {
        VpnStatus.addStateListener(vpnStateListener);
    }

    @Override
    public void onCreate() {
        ToolboxLog.info("App", "ANR::OV::onCreate");
        super.onCreate();
        initPlaceholder();
        initCrashHandler();
        initLeakCanary();
        // The steps up to here run in every process, including secondary ones.
        initOpenVpn();

        // Only the main process sets up the database, analytics, notifications and listeners, so
        // other processes do not bind StatusService or send these reports.
        if (util.android.ProcessUtil.isMainProcess(this.getAppContext())) {
            ServerListDbHelper.getInstance(getAppContext()).initDatabase();
            initOnCreateEvent();
            initNotifierListener();
            // Registers the OpenVPN state listener that binds and unbinds StatusService and
            // reports connections.
            registerVpnStateListener();
            initShadowSocksStatusListener();
            reportDeviceInfo();
        }
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Undoes the main-process registrations made in onCreate and releases the speed test.
        Notifier.getInstance(getAppContext()).unregisterListener();
        LocalVpnService.removeOnStatusChangedListener(shadowsocksStatusListener);
        SpeedTest.release();
        VpnStatus.removeStateListener(vpnStateListener);
    }

}
