/*
 * Runs the main VPN screen: the connect button, the map animation, the server dropdown, reward and
 * VIP prompts, banner ads and check-in dialogs. Taps, intents, permission results and EventBus
 * events become numbered messages on messageHandler. That handler connects through a background
 * ConnectTask, disconnects through openVpnManager, or switches servers by disconnecting and then
 * reconnecting once a status listener reports the tunnel is down. Connection updates come from two
 * listeners, one for the shadowsocks service and one for OpenVPN; each ignores the other mode and
 * posts connected or disconnected messages. Each connect attempt starts a 30-second timeout that
 * forces a disconnect if the VPN never comes up.
 */
package com.vm.shadowsocks.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelbenor.free.R;
import com.vm.shadowsocks.ad.AdDialog;
import com.vm.shadowsocks.ad.AdManager;
import com.vm.shadowsocks.ad.AdManager2;
import com.vm.shadowsocks.ad.GiftboxAdDialog;
import com.vm.shadowsocks.ad.NativeBannerAd;
import com.vm.shadowsocks.checkin.CheckinDialog;
import com.vm.shadowsocks.checkin.CheckinUtil;
import com.vm.shadowsocks.core.AppProxyManager;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.server.CountryInfo;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.server.Server;
import com.vm.shadowsocks.notifier.Notifier;
import com.vm.shadowsocks.config.RemoteConfigHelper;
import com.vm.shadowsocks.event.EventReporter;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.db.ServerInfo;
import com.vm.shadowsocks.speed.DiagnosisActivity;
import com.vm.shadowsocks.traffic.NoTrafficDialog;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.traffic.TrafficSyncTask;
import com.vm.shadowsocks.ui.noserver.NoServerDialog;
import com.vm.shadowsocks.ui.rating.RatingDialog;
import com.vm.shadowsocks.ui.upgrade.UpgradeHelper;
import com.vm.shadowsocks.vip.AdvertisingIdProvider;
import com.vm.shadowsocks.vip.VipActivity;
import com.vm.shadowsocks.vip.VipHelper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.List;

import util.DeviceInfo;
import util.TimeGate;
import util.android.ToolboxLog;
import util.android.ViewUtils;
import util.android.app.ActivityLauncher;
import util.android.app.AppInfo;
import util.android.app.LocaleUtil;
import util.android.format.SizeFormatter;
import util.android.net.NetworkUtil;
import util.android.support.v7.app.CommonActivity;
import util.android.task.BaseAsyncTask;
import util.android.task.TaskCallback;
import util.com.android.vending.billing.Purchase;
import util.com.analytics.events.EventTracker;

/**
 * Registers with EventBus in onCreate and unregisters in onDestroy. With greenrobot EventBus, each
 * onEventMainThread method below is delivered on the main thread, so these handlers may touch
 * views directly.
 */
public class HomeActivity extends CommonActivity {

    /**
     * The current connect attempt. BaseAsyncTask.isRunning on it blocks a second attempt, and
     * every disconnect message and finish() cancel it.
     */
    private ConnectTask connectTask;
    /**
     * Holds the screen state in timeHelper.state: 0 idle, 1 while ConnectTask is starting (set in
     * onPreExecute), 2 connected. clickConnectView decides between connect and disconnect from
     * this value.
     */
    private StateController mainView;

    private MapAnimationController mapView;
    private CountryDropdownHolder dropdownView;
    private ToolbarViews toolbarHelper;
    private RewardTipView rewardedView;

    private View shareMenuView;
    private View serverMenuView;

    private TextView userLocationText;
    private TextView serverTipsText;

    /**
     * The dialog fields are kept so a fresh instance can dismiss the previous one and so onDestroy
     * can release or dismiss whatever is still open.
     */
    private NoTrafficDialog noTrafficDialog;
    private AdDialog disconnectDialog;
    private MaterialDialog noServerDialog;

    private RatingDialog ratingDialog;
    private UpgradeHelper.CheckAsyncTask upgradeTask;
    private CheckinUtil.CheckinTask checkinTask;
    private CheckinDialog checkinDialog;

    private de.blinkt.openvpn.OpenVpnManager openVpnManager;
    /**
     * Becomes true once a forbidden or CN IP check forces a disconnect. After that, check-in
     * results no longer open the check-in dialog.
     */
    private boolean ipInfoChecked;

    /**
     * Built during activity construction on the main thread, so every message is handled there.
     * Background tasks and VPN listeners post here rather than updating views themselves.
     */
    private Handler messageHandler = new Handler() {
        // Switches servers. If connected, it queues a disconnect (message 2) and registers a
        // one-shot listener that queues a connect (message 1) once the tunnel reports it is down.
        // The disconnect is only queued, and it runs after this method returns, so the listener is
        // always registered before the teardown it waits for.
        private void handleSwitchConnection() {
            ToolboxLog.info("HomeActivity", "SWITCH::handleMsgSwitchConnection");
            if (isAppConnected()) {
                messageHandler.obtainMessage(2).sendToTarget();

                // The shadowsocks service and OpenVPN report shutdown in different ways, so the
                // listener that waits for the disconnect is picked by the current mode. Each one
                // removes itself on the first matching event, so one switch yields only one
                // reconnect.
                if (PreferenceStore.getInstance(getContext()).isShadowsocksMode()) {
                    LocalVpnService.addOnStatusChangedListener(new LocalVpnService.onStatusChangedListener() {
                        @Override
                        public void onStatusChanged(String status, LocalVpnService.STATUS state) {
                            LocalVpnService.removeOnStatusChangedListener(this);
                            if (LocalVpnService.STATUS.DISCONNECTED == state) {
                                ToolboxLog.info("HomeActivity", "SWITCH::ShandleMsgSwitchConnection, onStatusChanged, ss DISCONNECTED");
                                messageHandler.obtainMessage(1).sendToTarget();
                            }
                        }

                        @Override
                        public void onLogReceived(String logString) {
                        }


                    });
                } else {
                    VpnStatus.addStateListener(new VpnStatus.StateListener() {
                        @Override
                        public void setConnectedVPN(String uuid) {
                        }

                        @Override
                        public void updateState(String state, String logmessage,
                                int localizedResId, ConnectionStatus level) {
                            // This is the same LEVEL_NOTCONNECTED plus "NOPROCESS" pair that
                            // vpnStatusCallback treats as disconnected. Other intermediate states
                            // keep the listener registered.
                            if (level == ConnectionStatus.LEVEL_NOTCONNECTED && "NOPROCESS".equals(state)) {
                                ToolboxLog.info("HomeActivity", String.format("SWITCH::OV::STATUS::handleMsgSwitchConnection, updateState, level=%s, state=%s",
                                        level, state));
                                VpnStatus.removeStateListener(this);
                                messageHandler.obtainMessage(1).sendToTarget();
                            }
                        }
                    });

                }

            } else {
                ToolboxLog.info("HomeActivity", "VPN::SV::handleMsgSwitchConnection, case 2");

                // When nothing is connected, switching just starts a connection through the normal
                // tap path, so the traffic and state checks in clickConnectView still apply.
                clickConnectView();
            }
        }

        // Starts a connection. detectPort is passed through to ConnectTask and then to
        // ServerHelper.loadAutoServer. Any throwable raised here is printed and swallowed.
        private void handleConnect(boolean detectPort) {
            ToolboxLog.info("HomeActivity", "SWITCH::handleMsgConnect");
            try {

                // A second request is dropped while a ConnectTask is still running or the button
                // animation plays, so repeated taps never start parallel attempts.
                if (BaseAsyncTask.isRunning(connectTask) || mainView.views.isAnimating()) {
                    return;
                }

                // A null intent means VPN consent is already granted. Otherwise the system consent
                // screen is opened with request code 1985, and onActivityResult sends message 1
                // again when the user accepts.
                Intent intent = LocalVpnService.prepare(getContext());
                if (intent == null) {
                    // Without a network, only a toast appears: no task starts and no timeout timer
                    // is armed.
                    if (NetworkUtil.isConnected(getContext())) {
                        connectTask = new ConnectTask();
                        connectTask.execute(detectPort);
                    } else {
                        Toast.makeText(getContext(), R.string.home_toast_no_internet, Toast.LENGTH_LONG).show();
                    }

                } else {
                    startActivityForResult(intent, 1985);
                    EventTracker.track(getContext(), "V1_home_shqpu_show");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Both modes clear LocalVpnService.IsRunning and ask openVpnManager to disconnect, then
        // any running ConnectTask is cancelled. That cancellation leads to its onCancelled, which
        // resets the connecting UI.
        private void handleDisconnect() {
            ToolboxLog.info("HomeActivity", "OV::STATUS::handleMsgDisconnect, checkAppConnected=" + ServerHelper.isAppConnected(getContext()));

            try {
                if (PreferenceStore.getInstance(getContext()).isShadowsocksMode()) {
                    LocalVpnService.IsRunning = false;
                    openVpnManager.disconnect(getContext());
                } else {
                    LocalVpnService.IsRunning = false;
                    openVpnManager.disconnect(getContext());
                }

                if (connectTask != null) {
                    connectTask.cancel(true);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // 1 connect, 2 disconnect, 3 switch server, 4 ripple country, 5 no servers, 6 connected, 7 disconnected
        @Override
        public void handleMessage(Message msg) {
            // For message 1, a Boolean obj becomes detectPort and anything else defaults to true.
            // For example, noServerCallback sends obj false, which reaches
            // ConnectTask.doInBackground as detectPort false.
            if (1 == msg.what) {
                handleConnect(msg.obj instanceof Boolean ? (boolean) msg.obj : true);
            } else if (2 == msg.what) {
                handleDisconnect();
            } else if (5 == msg.what) {
                // The no-server case tears down any connection first, then shows the dialog. The
                // dialog reference is kept so onResume and onDestroy can inspect or dismiss it.
                handleDisconnect();

                noServerDialog = NoServerDialog.showNoServerDialog(getActivity(), noServerCallback);
            } else if (3 == msg.what) {
                handleSwitchConnection();
            } else if (4 == msg.what) {
                // Ignored until initViews has created mapView. obj is the country code sent by
                // ConnectTask or by the after-layout callback in initViews.
                if (mapView != null) {
                    mapView.setCountryPosition((String) msg.obj);

                    ToolboxLog.info("HomeActivity", "VPN::handleMessage MSG_RIPPLE_COUNTRY " + msg.obj);
                }

            } else if (6 == msg.what) {
                // onConnected
                onConnected();

                // The timeout is cancelled as soon as a connection is confirmed; otherwise the
                // 30-second check could still fire. obj carries the status or log text of the
                // listener that reported the connection.
                cancelTimeoutTimer();
                onServerCountry((String) msg.obj);

            } else if (7 == msg.what) {
                onDisconnected();

            }
        }
    };

    /**
     * Forwards shadowsocks service status to messageHandler: CONNECTED becomes message 6 with the
     * status text, and DISCONNECTED becomes message 7. Other states are ignored.
     */
    private LocalVpnService.onStatusChangedListener statusListener = new LocalVpnService.onStatusChangedListener() {
        @Override
        public void onLogReceived(String logString) {
            ToolboxLog.info("HomeActivity", "SS::onLogReceived, " + logString);
        }

        @Override
        public void onStatusChanged(String status, LocalVpnService.STATUS state) {
            // In OpenVPN client mode, status comes through vpnStatusCallback instead, so
            // shadowsocks events are dropped here to avoid duplicate connect or disconnect
            // handling.
            boolean clientMode = !PreferenceStore.getInstance(getContext()).isShadowsocksMode();
            if (clientMode) return;

            if (LocalVpnService.STATUS.CONNECTED == state) {
                Message message = messageHandler.obtainMessage(6);
                message.obj = status;
                message.sendToTarget();
            } else if (LocalVpnService.STATUS.DISCONNECTED == state) {
                ToolboxLog.info("HomeActivity", "SWITCH::VPN::STATUS::onStatusChanged, DISCONNECTED, status=" + status);

                messageHandler.obtainMessage(7).sendToTarget();
            }
        }
    };

    /**
     * One listener serves every clickable view; it picks the action by comparing the clicked view
     * with the known view fields.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainView.views.connectButton == v) {
                try {
                    // Failures from a connect tap are swallowed here, so a tap never crashes the
                    // screen.
                    clickConnectView();
                } catch (Throwable t) {
                }
            } else if (serverMenuView == v) {
                ToolboxLog.info("HomeActivity", "GIFT::mOnClick");

                // The gift dialog path sets AdManager2.adType to 1 before showing, while the
                // disconnect path in clickConnectView sets it to 0.
                AdManager2.adType = 1;
                EventTracker.track(getContext(), "AD_V1_home_gift");
                GiftboxAdDialog dialog = new GiftboxAdDialog(getActivity());
                dialog.setOnKeyListener(dialogKeyListener);
                dialog.show();
            } else if (dropdownView.rootView == v) {
                ActivityLauncher.start(getContext(), ServersActivity.class);
            } else if (shareMenuView == v) {
                ActivityLauncher.start(getActivity(), VipActivity.class, 2);
                EventTracker.track(getContext(), "V2_home_vip");

            } else if (rewardedView.rewardedGuide == v) {
                // When remote config turns ads off, the reward guide does nothing.
                if (!RemoteConfigHelper.getInstance().isAdEnabled()) {
                    return;
                }

                // The rewarded video belongs to the shared AdManager2 instance. rewardListener is
                // attached here, and again in onResume, so its callbacks reach this screen.
                AdManager2.getInstance(getContext()).rewardedVideo.show();
                AdManager2.getInstance(getContext()).rewardedVideo.setListener(rewardListener);

                EventTracker.track(getContext(), "AD_V1_home_jlad");
            } else if (rewardedView.rewardedTime == v) {
                ActivityLauncher.start(getActivity(), VipActivity.class, 2);
                EventTracker.track(getContext(), "V2_homepage_sub_click");
            }
        }
    };

    /**
     * Reacts to rewarded-video events: it switches the tip between the reward and VIP prompts and,
     * after a rewarded view, syncs traffic and shows the success popup.
     */
    private RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {

        @Override
        public void onRewarded(RewardItem rewardItem) {
            EventTracker.track(getContext(), "AD_V1_home_jlad_success");
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            ToolboxLog.info("HomeActivity", "REWARD::onRewardedVideoAdLoaded");

            // Subscribers never see the reward tip, and the tip view may not exist yet if an ad
            // loads before initViews.
            if (VipHelper.getInstance(getContext()).isSubscribed()) {
                return;
            }
            if (rewardedView == null) {
                return;
            }
            ToolboxLog.info("HomeActivity", "REWARD::onRewardedVideoAdLoaded, checkShowReward=" + AdManager2.RewardedVideoManager.isRewardAvailable(getContext()));
            if (VipHelper.getInstance(getContext()).isSubscribed()) {
                return;
            } else if (AdManager2.RewardedVideoManager.isRewardAvailable(getContext())) {
                rewardedView.showRewardTip();
            } else {
                rewardedView.showVipTip();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            ToolboxLog.info("HomeActivity", "REWARD::onRewardedVideoAdClosed, mCurrentReward="
                    + (AdManager2.getInstance(getContext()).rewardedVideo.rewardItem != null));

            if (VipHelper.getInstance(getContext()).isSubscribed()) {
                return;
            }

            // Refresh rewarded view
            if (VipHelper.getInstance(getContext()).isSubscribed()) {
                return;
            } else if (!VipHelper.getInstance(getContext()).isSubscribed()) {
                // After the video closes, the tip again reflects whether another ad is loaded.
                if (AdManager2.getInstance(getContext()).rewardedVideo.isLoaded()) {
                    rewardedView.showRewardTip();
                } else {
                    rewardedView.showVipTip();
                }
            }

            // A null rewardItem means no reward was granted for this viewing, so the failure
            // dialog is shown instead of syncing traffic.
            if (AdManager2.getInstance(getContext()).rewardedVideo.rewardItem == null) {
                EventTracker.track(getContext(), "AD_V1_home_jlad_fpop");

                VipHelper.showRewardFailedDialog(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        EventTracker.track(getContext(), "AD_V1_home_jlad_fpop_ok");
                    }
                });
            } else {
                // After a reward, traffic is synced first. rewardItem is checked again when the
                // sync completes, before the success popup and traffic display update.
                new TrafficSyncTask(getContext(), new TaskCallback() {
                    @Override
                    public void onComplete() {
                        if (AdManager2.getInstance(getContext()).rewardedVideo.rewardItem != null) {
                            showRewardPopup();

                            mainView.views.updateTraffic();
                        }
                    }
                }).execute();
            }
        }

        @Override
        public void onRewardedVideoCompleted() {

        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            EventTracker.track(getContext(), "AD_V1_home_jlad_click");
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {

        }
    };

    /**
     * Handles launch and re-launch intents. Both msg_what values, 1 and 2, go through
     * clickConnectView, which picks connect or disconnect from the current state rather than from
     * the extra.
     */
    protected void handleIntent(Intent intent) {
        ToolboxLog.info("HomeActivity", "ANR::handleIntent " + intent);

        if (intent == null) {
            return;
        }

        int msgWhat = intent.getIntExtra("msg_what", -1);
        if (msgWhat == 1 || msgWhat == 2) {
            clickConnectView();
        }
    }

    /**
     * Cancels the connect attempt as the activity finishes, so a background server lookup does not
     * go on to start the VPN for a closed screen.
     */
    @Override
    public void finish() {
        super.finish();

        ToolboxLog.info("HomeActivity", "OV::STATUS::finish");

        if (connectTask != null) {
            connectTask.cancel(true);
            connectTask = null;
        }
    }

    @Override
    protected String getLogTag() {
        return "HomeActivity";
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Wires the drawer to the toolbar. The stock indicator is disabled in favour of the home_menu
     * drawable, so navigation clicks are handled by hand.
     */
    protected void initDrawer() {
        ToolboxLog.info("HomeActivity", "ANR::initDrawer");

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.btn_ok, R.string.btn_cancel) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

        };
        // syncState runs before the indicator is disabled and replaced by the custom drawable set
        // just below.
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);

        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(ResourcesCompat.getDrawable(getResources(), R.drawable.home_menu, getActivity().getTheme()));

        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon toggles the start drawer. Only the open action is tracked.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);

                    EventTracker.track(getContext(), "V1_home_menu");
                }
            }
        });
    }

    /**
     * Closes every drawer. Nothing happens when the drawer layout is absent from the current
     * layout.
     */
    public void closeDrawer() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Routes results by request code: 1985 for VPN consent, 10001 for the billing helper, 2 for
     * the VIP screen, 3 for settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ToolboxLog.info("HomeActivity", "REQ::onActivityResult " + requestCode + ", " + resultCode);

    	// Consent granted re-sends message 1, so the connection that asked for consent resumes. A
    	// refusal only produces a "canceled." log through the status listener.
    	if (requestCode == 1985) {
            if (resultCode == Activity.RESULT_OK) {
                EventTracker.track(getContext(), "V1_home_shqpu_ok");
                messageHandler.obtainMessage(1).sendToTarget();
            } else {
                statusListener.onLogReceived("canceled.");
            }
            return;
        } else if (10001 == requestCode) {
            ToolboxLog.info("HomeActivity", "onActivityResult: " + requestCode + "," + resultCode + "," + data);

            // Without a billing helper the result is dropped. Otherwise the helper may consume it,
            // and only unconsumed results go to the superclass here.
            if (VipHelper.getInstance(getContext()).getIabHelper() == null) {
                return;
            }

            if (!VipHelper.getInstance(getContext()).getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                ToolboxLog.info("HomeActivity", "onActivityResult handled by IABUtil.");
            }
        } else if (2 == requestCode) {
            ToolboxLog.info("HomeActivity", "onActivityResult, REQUEST_CODE_VIP_REWARD");
        } else if (3 == requestCode) {
            // Request code 3 comes from the settings menu item in the MenuEvent handler. An OK
            // result refreshes the dropdown's country text.
            if (resultCode == Activity.RESULT_OK) {
                dropdownView.updateCountryText();

                ToolboxLog.info("HomeActivity", "onActivityResult, REQUEST_CODE_PREFERENCE RESULT_OK");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The set-up order matters. The EventBus registration comes first so events posted during
     * set-up are delivered. initViews builds mainView before handleIntent and
     * initRequestPermission, since both may call clickConnectView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ToolboxLog.info("HomeActivity", "ANR::onCreate, hashCode=" + hashCode());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_with_drawer);

        EventBus.getDefault().register(this);

        initShadowSocks();
        initToolbar();
        initDrawer();
        initViews();
        initRequestPermission();
        initBilling();
        handleIntent(getIntent());

        // Remote config
        RemoteConfigHelper.getInstance().sync();

        initAd();
        startTrafficTask();
        initCheckin();
        // openVpnManager is created last. Disconnect messages queued earlier in onCreate run only
        // after onCreate returns on the main thread, and by then it exists.
        initOpenVpn();
    }

    /**
     * Tears down in an order that stops callbacks reaching a dead activity: the service listener
     * first, then ads, views, the EventBus registration, dialogs, tasks, the banner, the OpenVPN
     * binding and its state listener, and timers.
     */
    @Override
    protected void onDestroy() {
        ToolboxLog.info("HomeActivity", "onDestroy, hashCode=" + hashCode());

        // The shadowsocks status listener is removed before anything else is released, so a late
        // status change cannot post into this activity.
        LocalVpnService.removeOnStatusChangedListener(statusListener);

        super.onDestroy();

        if (RemoteConfigHelper.getInstance().isAdEnabled()) {
            AdManager2.getInstance(getContext()).release(getContext());
        }

        mainView.release();
        toolbarHelper.stopAnimation();

        EventBus.getDefault().unregister(this);
        VipHelper.getInstance(getContext()).release(getContext());

        if (ratingDialog != null) {
            ratingDialog.dismiss();
        }

        if (upgradeTask != null) {
            upgradeTask.cancel(true);
        }

        if (noServerDialog != null) {
            noServerDialog.dismiss();
            noServerDialog = null;
        }

        if (noTrafficDialog != null) {
            noTrafficDialog.release();
            noTrafficDialog = null;
        }

        if (disconnectDialog != null) {
            disconnectDialog.release();
        }

        // The callbacks are cleared and the check-in task's callback is detached, so a result that
        // arrives after destruction does not open dialogs for this activity.
        if (noServerCallback != null) {
            noServerCallback = null;
        }

        checkinCallback = null;
        drawerCheckinCallback = null;

        if (checkinTask != null) {
            checkinTask.cancel(true);
            checkinTask.setCallback(null);
        }

        if (checkinDialog != null) {
            checkinDialog = null;
        }

        // The shared NativeBannerAd instance stops holding this activity's listener.
        NativeBannerAd.getInstance(getContext()).listener = null;

        ViewUtils.release((ViewGroup) findViewById(R.id.banner_layout));

        // The OpenVPN service is unbound and its listener removed. The timeout timer is cancelled
        // so a pending check cannot queue a disconnect after destruction.
        openVpnManager.unbind();
        VpnStatus.removeStateListener(vpnStatusCallback);

        cancelTimeoutTimer();

        if (mapView != null) {
            mapView.stopSearching();
        }

        if (mainView != null) {
            mainView.views.stopConnecting();
        }
    }

    /**
     * A newly loaded native banner replaces whatever banner_layout holds, unless the VIP level is
     * 100 or more or the layout is missing.
     */
    public void onEventMainThread(NativeBannerAd.NativeAdEvent e) {
        ToolboxLog.info("HomeActivity", "NBAD::AM::onEventMainThread, e=" + e);

        if (VipHelper.getInstance(getContext()).getVipLevel() >= 100)  {
            return;
        }

        ViewGroup bannerLayout = (ViewGroup) findViewById(R.id.banner_layout);
        if (bannerLayout == null) {
            return;
        }

        NativeBannerAd.NativeBannerViewHolder holder = new NativeBannerAd.NativeBannerViewHolder(getContext(), e.nativeAd);
        ViewUtils.release(bannerLayout);
        bannerLayout.addView(holder.root);

        EventTracker.track(getContext(), "Ad_home_banner_show_no_yes");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ToolboxLog.info("HomeActivity", "onNewIntent " + intent);

        handleIntent(intent);
    }

    /**
     * The connected animation stops while paused; onResume restarts it if the VPN is still
     * connected.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mapView.stopConnected();
    }

    /**
     * The auto-connect check and the upgrade check run after onCreate has finished building the
     * views they depend on.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        checkConnectWhenOpen();
        checkUpgrade();
    }

    /**
     * Brings the screen back in line with the real VPN state, which may have changed while the
     * screen was paused. Any throwable raised here is printed and swallowed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ToolboxLog.info("HomeActivity", "STATE::onResume");

        try {
            // The title and VIP menu visibility follow the subscription state at each resume.
            getToolbar().setTitle(VipHelper.getInstance(getContext()).isSubscribed() ? R.string.app_name_pro : R.string.app_name);
            shareMenuView.setVisibility(VipHelper.getInstance(getContext()).isSubscribed() ? View.INVISIBLE : View.VISIBLE);

            // A forbidden result disconnects, sets ipInfoChecked so check-ins stop opening
            // dialogs, and dismisses any open check-in dialog.
            if (ForbiddenUtil.isForbidden(getActivity())) {
                messageHandler.obtainMessage(2).sendToTarget();
                ipInfoChecked = true;

                if (checkinDialog != null) {
                    checkinDialog.dismiss();
                }
            }

            if (isAppConnected()) {
                mapView.startConnected();

                mainView.views.rippleLayout.setVisibility(View.GONE);
            }

            if (noServerDialog != null && !noServerDialog.isShowing()) {
                if (isAppConnected()) {
                    dropdownView.setGreenIcon();
                } else {
                    dropdownView.setBlueIcon();
                }
            }

            // The button state, icon and tip text are recomputed from ServerHelper rather than
            // from the stored state, so a VPN dropped in the background shows as idle.
            if (isAppConnected()) {
                mainView.setState(2);

                dropdownView.setGreenIcon();
                serverTipsText.setText(R.string.home_server_connected);
            } else {
                mainView.setState(0);

                dropdownView.setBlueIcon();
                serverTipsText.setText(R.string.home_server_connect);
            }

            // Tags banner loads with the hash of the string "HomeActivity", the same text
            // getLogTag returns.
            NativeBannerAd.sourceId = "HomeActivity".hashCode();

            // Rewarded video
            if (AdManager2.getInstance(getContext()).rewardedVideo != null) {
                AdManager2.getInstance(getContext()).rewardedVideo.setListener(rewardListener);

                if (VipHelper.getInstance(getContext()).isSubscribed()) {
                    // Do nothing
                } else {
                    if (AdManager2.getInstance(getContext()).rewardedVideo.isLoaded()) {
                        rewardedView.showRewardTip();
                    } else {
                        rewardedView.showVipTip();
                    }
                }
            }

            // checkIpInfo may disconnect for a CN location, and loadNativeBannerAd rebuilds the
            // banner, both at every resume.
            showNotification();

            checkIpInfo();

            loadNativeBannerAd();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void onIdle() {
    }

    /**
     * Ads are skipped when remote config disables them or the user is subscribed.
     */
    private void loadNativeBannerAd() {
        ToolboxLog.info("HomeActivity", "ANR::loadNativeBannerAd");

        if (!RemoteConfigHelper.getInstance().isAdEnabled() || VipHelper.getInstance(getContext()).isSubscribed()) {
            return;
        }

        // The banner is attached to the first child of the content view, while banner_layout is
        // only cleared beforehand.
        ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        ViewUtils.release((ViewGroup) findViewById(R.id.banner_layout));

        // A cached native ad is shown if one exists. Otherwise an in-house banner is attached
        // whose click opens the url_top_cleaner link.
        if (NativeBannerAd.getInstance(getContext()).nativeAd != null) {
            NativeBannerAd.getInstance(getContext()).listener = adListener;

            NativeBannerAd.NativeBannerViewHolder holder = new NativeBannerAd.NativeBannerViewHolder(getContext(), NativeBannerAd.getInstance(getContext()).nativeAd);
            NativeBannerAd.attachBanner(getContext(), bannerLayout, holder.root);
        } else {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.home_recomend_banner_ad, null);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openUrl(getContext(), R.string.url_top_cleaner);

                    EventTracker.track(getContext(), "Ad_home_banner_click_TC");
                }
            });

            NativeBannerAd.attachBanner(getContext(), bannerLayout, root);

            EventTracker.track(getContext(), "Ad_home_banner_show_TC");
        }
    }

    /**
     * A no-op listener assigned to NativeBannerAd when a cached native ad is shown.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
        }
    };

    public void onServerCountry(String serverCountry) {
    }

    /**
     * Resets every connection view to idle: the state, the button, the map animations, the tip
     * text and a blue dropdown icon.
     */
    final void onDisconnected() {
        ToolboxLog.info("HomeActivity", "SWITCH::onDisconnected");

        EventTracker.track(getContext(), "V1_home_disconnected");

        // Passes false as the second argument, the same value as the best-server failure path; the
        // red-icon failure path passes true.
        mainView.setState(0, false);
        mainView.views.stopConnecting();

        mainView.views.resetButton();

        mapView.stopSearching();
        mapView.stopConnected();

        serverTipsText.setText(R.string.home_server_connect);

        dropdownView.setBlueIcon();
    }

    /**
     * Runs for message 6 from either listener. It moves the UI to state 2, records the connect
     * time, switches the animations and the icon, then handles ads, analytics and the rating
     * prompt.
     */
    final void onConnected() {
        ToolboxLog.info("HomeActivity", "STATUS::onConnected");

        mainView.setState(2);
        ConnectTimeHelper.saveConnectedTime(getContext());
        mainView.views.stopConnecting();

        mapView.startConnected();
        mapView.stopSearching();

        dropdownView.setGreenIcon();
        serverTipsText.setText(R.string.home_server_connected);

        String ipCountry = PreferenceStore.getInstance(getContext()).getIpInfoCountry();
        // No interstitial when the stored IP country is CN, compared case-insensitively.
        if (!ipCountry.toUpperCase().equals("CN")) {
            AdManager.showInterstitial(getContext());
        }

        if (!VipHelper.getInstance(getContext()).isSubscribed()) {
            // A native ad is preloaded for non-subscribers when none is cached yet.
            if (AdManager2.getInstance(getContext()).getNativeAd() == null) {
                AdManager2.getInstance(getContext()).loadNativeAd();
            }
        }

        if (isAppConnected()) {
            // Success analytics are split by whether best-server mode picked the server.
            EventTracker.track(getContext(), ServerHelper.isBestServerMode(getContext()) ? "V1_server_cnnct_bst_succ" : "V1_server_cnnct_othr_succ");
        }

        // The connect count is incremented before showIfNeeded, so the rating check sees this
        // connection. The dialog is kept for onDestroy.
        RatingDialog.incrementConnectedCount(getContext());

        ratingDialog = RatingDialog.showIfNeeded(getActivity());
    }

    /**
     * The no-server dialog's positive button retries with obj false, so the next best-server
     * lookup runs with detectPort false. The negative button opens diagnosis.
     */
    private MaterialDialog.ButtonCallback noServerCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog dialog) {
            EventTracker.track(getContext(), "Noserver_btn_connect");
            Message msg = messageHandler.obtainMessage(1);
            msg.obj = false;
            msg.sendToTarget();
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
            ActivityLauncher.start(getContext(), DiagnosisActivity.class);

            EventTracker.track(getContext(), "Noserver_btn_diagnosis");
        }
    };

    /**
     * Toggles the connection from the button state. Idle (0) connects unless a non-VIP user has no
     * traffic left. Connected (2) disconnects, directly for subscribers and through an ad dialog
     * for others. Any other state, such as 1 while connecting, is ignored.
     */
    private void clickConnectView() {
        ToolboxLog.info("HomeActivity", "SS::OV::STATUS::clickConnectView, mState="
                + mainView.timeHelper.state);

        if (mainView == null || mainView.timeHelper == null) {
            return;
        }

        Message msg = null;
        if (mainView.timeHelper.state == 0) {
            // Only VIP level 100 skips the traffic check. Any other level with 0 or fewer bytes
            // remaining gets a fresh no-traffic dialog instead of a connection.
            if (100 != VipHelper.getInstance(getContext()).getVipLevel()) {
                if (TrafficHelper.getInstance(getContext()).getRemainingTraffic() <= 0) {
                    if (noTrafficDialog != null && noTrafficDialog.isShowing()) {
                        noTrafficDialog.dismiss();
                    }

                    noTrafficDialog = new NoTrafficDialog(getActivity());
                    noTrafficDialog.setKeyListener(dialogKeyListener);
                    noTrafficDialog.show();

                    return;
                }
            }

            EventTracker.track(getContext(), "V1_home_connect");
            EventReporter.send(getContext(), "V1_home_connect");

            msg = messageHandler.obtainMessage(1);
        } else if (mainView.timeHelper.state == 2) {
            EventTracker.track(getContext(), "V1_home_disconnect");
            EventReporter.send(getContext(), "V1_home_disconnect");

            // Non-subscribers do not disconnect here: the ad dialog's positive button sends
            // message 2 through handleDisconnectKey, so this branch returns without a message.
            if (!VipHelper.getInstance(getContext()).isSubscribed()) {
                AdManager2.adType = 0;

                // TimeGate throttles the disconnect dialog with a 500 interval, and any dialog
                // already showing is dismissed first so they never stack.
                if (TimeGate.isTimeUp(getContext(), "HomeActivitymDisconnectDialog", 500)) {
                    ToolboxLog.info("HomeActivity", "showDisconnectDialog");

                    if (disconnectDialog != null && disconnectDialog.isShowing()) {
                        disconnectDialog.dismiss();
                    }

                    disconnectDialog = AdManager.showDialog(getActivity(), new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return handleDisconnectKey(dialog, keyCode, event);
                        }
                    });
                }

                return;
            } else {
                EventTracker.track(getContext(), "V1_home_stoppopup_disconnect");

                msg = messageHandler.obtainMessage(2);
            }
        } else {
            return;
        }
        if (msg != null) {
            msg.sendToTarget();
        }
    }

    /**
     * Sets up the toolbar. The VIP menu and its intro animation appear only for non-subscribers.
     */
    private void initToolbar() {
        ToolboxLog.info("HomeActivity", "ANR::initToolbar");

        getToolbar().setNavigationIcon(R.drawable.home_menu);
        // Menu clicks report as unhandled; the toolbar actions are separate views wired in
        // initViews.
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });

        toolbarHelper = new ToolbarViews(findViewById(R.id.toolbar));

        if (!VipHelper.getInstance(getContext()).isSubscribed()) {
            toolbarHelper.setMenuVisible(true);
            toolbarHelper.playIntroAnimation();
        } else {
            toolbarHelper.setMenuVisible(false);
        }
    }

    /**
     * Builds the view helpers and sets each from the real connection state, not from saved UI
     * state, and attaches clickListener to every tappable view.
     */
    private void initViews() {
        ToolboxLog.info("HomeActivity", "ANR::initViews, checkAppConnected=" + isAppConnected());

        ConnectTimeHelper timeHelper = new ConnectTimeHelper();

        ConnectView connectView = new ConnectView(findViewById(R.id.connect_layout));

        mainView = new StateController(timeHelper, connectView);
        mainView.views.connectButton.setOnClickListener(clickListener);
        mainView.setState(isAppConnected() ? 2 : 0);

        serverMenuView = findViewById(R.id.menu_server);
        serverMenuView.setOnClickListener(clickListener);

        shareMenuView = findViewById(R.id.menu_share);
        shareMenuView.setOnClickListener(clickListener);

        dropdownView = new CountryDropdownHolder(findViewById(R.id.dropdown_layout));
        dropdownView.rootView.setOnClickListener(clickListener);
        if (isAppConnected()) {
            dropdownView.setGreenIcon();
        } else {
            dropdownView.setBlueIcon();
        }

        mapView = new MapAnimationController(findViewById(R.id.map_layout));
        // Deferred until the map has been laid out. If already connected, it posts message 4 with
        // the saved country so the map marks it.
        ViewUtils.runAfterLayout(mapView.getMapView(), new Runnable() {
            @Override
            public void run() {
                if (isAppConnected()) {
                    Message msg = messageHandler
                            .obtainMessage(4);
                    msg.obj = PreferenceStore.getInstance(getContext()).readCountry();
                    msg.sendToTarget();
                }
            }
        });

        // The user location prefers the country from the IP lookup and falls back to the locale
        // country when that is empty. An unknown code leaves the text as it is.
        String country = PreferenceStore.getInstance(getContext()).getIpInfoCountry();
        ToolboxLog.info("HomeActivity", "initViews, IpInfoApiCountry=" + country);

        if (TextUtils.isEmpty(country)) {
            country = LocaleUtil.getCountry(getContext());
        }

        CountryInfo countryInfo = CountryInfo.fromCode(country);

        userLocationText = (TextView) findViewById(R.id.user_location);
        if (countryInfo != null) {
            userLocationText.setText(countryInfo.name);
        }

        serverTipsText = (TextView) findViewById(R.id.server_tips);
        if (isAppConnected()) {
            serverTipsText.setText(R.string.home_server_connected);
        } else {
            serverTipsText.setText(R.string.home_server_connect);
        }

        initRewardedView();

        EventTracker.track(getContext(), "V1_home_pageshow", TrafficHelper.getInstance(getContext()).getRemainingTraffic());

    }

    /**
     * Subscribers get an invisible tip area. Others see the reward tip when a reward is available
     * and the VIP tip otherwise.
     */
    private void initRewardedView() {
        rewardedView = new RewardTipView(findViewById(R.id.rewarded));
        rewardedView.rewardedGuide.setOnClickListener(clickListener);
        rewardedView.rewardedTime.setOnClickListener(clickListener);

        ToolboxLog.info("TAG", "RW::initRewardedView, isSubscribed=" + VipHelper.getInstance(getContext()).isSubscribed());

        if (VipHelper.getInstance(getContext()).isSubscribed()) {
            rewardedView.root.setVisibility(View.INVISIBLE);
        } else if (AdManager2.RewardedVideoManager.isRewardAvailable(getContext())) {
            rewardedView.showRewardTip();
        } else {
            rewardedView.showVipTip();
        }
    }

    /**
     * A launch intent with extra_request_permission_needed triggers a connect tap right away. For
     * an idle screen that goes through handleConnect, which asks for VPN consent if needed.
     */
    private void initRequestPermission() {
        ToolboxLog.info("HomeActivity", "ANR::initRequestPermission");

        Intent intent = getIntent();
        if (intent == null || !intent.getBooleanExtra("extra_request_permission_needed", false)) {
            return;
        }

        clickConnectView();
    }

    /**
     * Billing set-up errors are printed and ignored, so the screen still opens without billing.
     */
    private void initBilling() {
        ToolboxLog.info("VipHelper",
                "ANR::BILL::initBilling, mIsSubscribed="
                        + VipHelper.getInstance(getContext()).isSubscribed());

        try {
            VipHelper.getInstance(getContext()).init(
                    getContext(), null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The interstitial is loaded only when ads are enabled and the user is not subscribed. The
     * content's first child is passed to AdManager2.
     */
    private void initAd() {
        ToolboxLog.info("HomeActivity", "ANR::initAd");

        if (!RemoteConfigHelper.getInstance().isAdEnabled() || VipHelper.getInstance(getContext()).isSubscribed()) {
            return;
        }

        ViewGroup contentView = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        AdManager2.getInstance(getContext()).loadInterstitialIfAllowed(getContext(), contentView);
    }

    /**
     * The success dialog's confirm action stores the reward start time, records the guide gate and
     * switches the tip to VIP. The popup display itself is tracked right away.
     */
    private void showRewardPopup() {
        VipHelper.showRewardSuccessDialog(getActivity(), new Runnable() {
            @Override
            public void run() {
                AdManager2.RewardedVideoManager.saveRewardStartTime(HomeActivity.this.getContext(), System.currentTimeMillis());
                TimeGate.record(HomeActivity.this.getContext(), "RewardedAdkey_guide_enabled");
                rewardedView.showVipTip();
                EventTracker.track(getContext(), "AD_V1_home_jlad_spop_ok");
            }
        });
        EventTracker.track(getContext(), "AD_V1_home_jlad_spop");
    }

    /**
     * For VIP level 0 only, a saved VIP server is replaced by the local default. For example, with
     * last id 7, a local server id of 1 and server 7 a VIP server, both the id and the name are
     * rewritten and the dropdown text is refreshed.
     */
    private void updateServerIfChanged() {
        if (VipHelper.getInstance(getContext()).getVipLevel() != 0) {
            return;
        }

        String serverCode = String.valueOf(PreferenceStore.getInstance(getContext()).readLastServerId());
        ServerInfo serverInfo = ServerInfo.createLocal();
        if (!serverCode.equals(String.valueOf(serverInfo.serverId)) && ServerHelper.loadCurrentServer(getContext(), false).isVip()) {
            PreferenceStore.getInstance(getContext()).writeLastServerId(serverInfo.serverId);
            PreferenceStore.getInstance(getContext()).setServerName(serverInfo.getName());
            dropdownView.updateCountryText();
        }
    }

    private void checkUpgrade() {
        ToolboxLog.info("HomeActivity", "ANR::checkUpgrade ");

        upgradeTask = new UpgradeHelper.CheckAsyncTask(getContext());
        upgradeTask.execute();
    }

    /**
     * Remote config gives hours. For example, 6 becomes 6 * 60 * 60 * 1000 = 21,600,000 ms. Once
     * that interval has passed through TimeGate, key_retry_index goes back to 0.
     */
    private void resetRetryIndex() {
        long interval = RemoteConfigHelper.getInstance().getRetryIndexTime() * 60 * 60 * 1000L;

        if (TimeGate.isTimeUp(getContext(), "checkRetryIndexTime", interval)) {
            PreferenceStore.getInstance(getContext()).putInt("key_retry_index", 0);
        }
    }

    private void showNotification() {
        Notifier.show(getContext(), 20190314);
    }

    /**
     * A service-reported traffic exhaustion re-runs the traffic check, which shows the no-traffic
     * dialog when nothing remains.
     */
    public void onEventMainThread(LocalVpnService.NoTrafficEvent e) {
        startTrafficTask();
    }

    /**
     * On each service tick, subscribers see elapsed connection time and others see remaining
     * traffic. The log prints remaining as total bytes minus delta.
     */
    public void onEventMainThread(LocalVpnService.TimeLoopEvent e) {
        if (mainView == null) {
            return;
        }

        if (VipHelper.getInstance(getContext()).isSubscribed()) {
            mainView.views.statusText.setText(ConnectTimeHelper.formatElapsed(getContext()));
        } else {
            mainView.views.updateTraffic();

            Log.i("HomeActivity", "TFC::TimeLoopEvent, getClientTraffic="
                    + SizeFormatter.formatFileSize(getContext(), TrafficHelper.getInstance(getContext()).getRemainingTraffic())
                    + " = "
                    + SizeFormatter.formatFileSize(getContext(), TrafficHelper.getInstance(getContext()).getTrafficBytes())
                    + " - "
                    + SizeFormatter.formatFileSize(getContext(), TrafficHelper.getInstance(getContext()).getDeltaTraffic()));
        }
    }

    public void onEventMainThread(HomeActivityDrawerView.MenuEvent e) {
        if (e == null) {
            return;
        }

        // A check-in request is ignored while one is running. Drawer check-ins use
        // drawerCheckinCallback, which also handles a 400 response and a failure code.
        if (e.itemId == R.string.home_activity_menu_checkin) {
            boolean isTaskRunning = BaseAsyncTask.isRunning(checkinTask);
            ToolboxLog.info("HomeActivity", "API::Checkin, ClickEvent isTaskRunning=" + isTaskRunning);

            if (isTaskRunning) {
                return;
            }

            checkinTask = CheckinUtil.start(getContext(), drawerCheckinCallback);

            EventTracker.track(getContext(), "menu_checkin");
        } else if (e.itemId == R.string.home_activity_menu_setting) {
            // Settings open with request code 3, whose OK result is handled in onActivityResult.
            startActivityForResult(new Intent(getContext(), PreferenceActivity.class),
                    3);
            EventTracker.track(getContext(), "V1_menu_settings");
        }
    }

    public void onEventMainThread(ServersActivity.ServerChangedEvent e) {
        ToolboxLog.info("HomeActivity", "ServerChangedEvent， ");
        if (e == null) {
            return;
        }

        // A server change from the server list becomes message 3, which reconnects to the new
        // server when connected or starts a connection when idle.
        messageHandler.obtainMessage(3).sendToTarget();
    }

    public void onEventMainThread(SplashActivity.TrafficUpdateEvent e) {
        ToolboxLog.info("HomeActivity", "API::TFC::FetchTrafficFinishedEvent ");

        // A finished traffic fetch re-applies the state from the real connection, which refreshes
        // the state views.
        if (mainView != null) {
            mainView.setState(isAppConnected() ? 2 : 0);
        }
    }

    /**
     * Passed to ServerHelper.loadAutoServer during best-server lookups. It returns null for every
     * call.
     */
    private TaskCallback serverCallback = new TaskCallback() {
        @Override
        public Object onCall(Object[] params) {
            return null;
        }
    };

    /**
     * Used by the start-up check-in. Only an HTTP 200 that arrives before any forced disconnect
     * refreshes the state and opens the check-in dialog, replacing the no-traffic dialog.
     */
    private TaskCallback checkinCallback = new TaskCallback() {
        @Override
        @SuppressLint("ShowToast")
        public void onResult(Object data) {
            if (data instanceof Integer) {
                int resultCode = (int) data;

                ToolboxLog.info("HomeActivity", "API::Checkin, resultCode=" + resultCode);

                if (resultCode == HttpURLConnection.HTTP_OK && !ipInfoChecked) {
                    mainView.setState(isAppConnected() ? 2 : 0);

                    checkinDialog = new CheckinDialog(getActivity());
                    checkinDialog.show();

                    if (noTrafficDialog != null) {
                        noTrafficDialog.dismiss();
                    }
                }
            }
        }
    };

    private TaskCallback drawerCheckinCallback = new TaskCallback() {
        @Override
        @SuppressLint("ShowToast")
        public void onResult(Object data) {
            if (data instanceof Integer) {
                int resultCode = (int) data;

                ToolboxLog.info("HomeActivity", "API::Checkin, resultCode=" + resultCode);

                // HTTP 400 and 200 both open the check-in dialog for drawer check-ins, unless
                // ipInfoChecked is set.
                switch (resultCode) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_OK:
                        if (!ipInfoChecked) {
                            mainView.setState(isAppConnected() ? 2 : 0);

                            checkinDialog = new CheckinDialog(getActivity());
                            checkinDialog.show();

                            if (noTrafficDialog != null) {
                                noTrafficDialog.dismiss();
                            }
                        }
                        break;
                    // -1 shows the failure toast and tracks it, then falls into the default case,
                    // which only breaks.
                    case -1:
                        ToolboxLog.info("HomeActivity", "CRASH::mDrawerCheckinListener");

                        Toast.makeText(getContext(), R.string.checkin_fail, Toast.LENGTH_LONG).show();
                        EventTracker.track(getContext(), "checkin_toast_fail");
                    default:
                        break;
                }
            }
        }
    };

    public void onEventMainThread(UpgradeHelper.UpgradeEvent e) {
        // An upgrade result is dropped if the activity is already finishing, so no dialog is
        // attached to a closing window.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (e.needUpgrade && e.upgradeInfo != null) {
            UpgradeHelper.showUpgradeDialog(getActivity(), e.upgradeInfo);
        }
    }

    public void onEventMainThread(VipHelper.IapSetupFinishedEvent e) {
        List list = VipHelper.getInstance(getContext()).getPurchases();
        ToolboxLog.info("HomeActivity", "BILL::IapSetupFinishedEvent, list=" + list);

        // Purchases are synced only when online and when 21,600,000 ms (six hours) have passed
        // through the TimeGate key.
        boolean timeUp = NetworkUtil.isConnected(getContext())
                && TimeGate.isTimeUp(getContext(), "VipHelper_pullPurchaseFromServer", 21600000L);

        ToolboxLog.info("HomeActivity", "BILL::IapSetupFinishedEvent, timeup=" + timeUp);

        if (timeUp) {
            // Existing purchases are uploaded and the first token is stored. With no purchases, a
            // RestoreEvent with status 0 is posted, which the handler below treats as
            // unsubscribed.
            if (list != null && list.size() > 0) {
                VipHelper.getInstance(getContext()).uploadPurchases(list);

                Purchase purchase = (Purchase) list.get(0);
                if (purchase != null) {
                    PreferenceStore.getInstance(getContext()).putString("purchase_token", purchase.getToken());
                }
            } else {
                EventBus.getDefault().post(new AdvertisingIdProvider.RestoreEvent(0));
            }
        }
    }

    public void onEventMainThread(VipHelper.PurchaseResultEvent e) {
        ToolboxLog.info("VipHelper",
                "PurchaseFinishedEvent, isSubscribed = " + VipHelper.getInstance(getContext()).isSubscribed());

        // A confirmed subscription switches the screen to pro right away: title, hidden menus, no
        // reward tip or banner, and no no-traffic dialog.
        if (VipHelper.getInstance(getContext()).isSubscribed()) {
            getToolbar().setTitle(R.string.app_name_pro);
            shareMenuView.setVisibility(View.INVISIBLE);
            toolbarHelper.setMenuVisible(false);
            rewardedView.root.setVisibility(View.GONE);
            ViewUtils.release((ViewGroup) findViewById(R.id.banner_layout));
            mainView.setState(isAppConnected() ? 2 : 0);

            if (noTrafficDialog != null) {
                noTrafficDialog.dismiss();
            }
        }

        if (e != null && e.purchase != null) {
            ToolboxLog.info("VipHelper", "PurchaseFinishedEvent getSku = " + e.purchase.getSku());

            // A lifetime SKU also sets the lifetime flag in PreferenceStore.
            if (VipHelper.isLifetimeSku(e.purchase.getSku())) {
                PreferenceStore.getInstance(getContext()).setLifetime(true);
            }
        }
    }

    public void onEventMainThread(AdvertisingIdProvider.RestoreEvent e) {
        ToolboxLog.info("VipHelper", "BILL::BillingEvent status=" + e.status);

        // Status 1 marks the user subscribed and applies the pro UI. Status 0 reverts to free,
        // restores the menu and the reward or VIP tip, and may move off a VIP server. Other
        // statuses change nothing.
        if (e.status == 1) {
            VipHelper.getInstance(getContext()).setSubscribed(true);
            getToolbar().setTitle(R.string.app_name_pro);
            shareMenuView.setVisibility(View.INVISIBLE);
            toolbarHelper.setMenuVisible(false);
            rewardedView.root.setVisibility(View.GONE);
            ViewUtils.release((ViewGroup) findViewById(R.id.banner_layout));
            mainView.setState(isAppConnected() ? 2 : 0);

            if (noTrafficDialog != null) {
                noTrafficDialog.dismiss();
            }
        } else if (e.status == 0) {
            VipHelper.getInstance(getContext()).setSubscribed(false);
            getToolbar().setTitle(R.string.app_name);
            toolbarHelper.setMenuVisible(true);

            if (AdManager2.RewardedVideoManager.isRewardAvailable(getContext())) {
                rewardedView.showRewardTip();
            } else {
                rewardedView.showVipTip();
            }

            updateServerIfChanged();
        }
    }

    /**
     * 如果是连接状态，则不调用 API 去获取，因为取回来的 country 是 VPN 使用的出口 IP
     */
    public void checkIpInfo() {
        ToolboxLog.info("HomeActivity",
                "ANR::API::FBD::Home::checkIpInfo, isIpInfoChecking = "
                        + PreferenceStore.getInstance(getContext()).isIpInfoChecking());

        // Stops early once forbidden is set, when remote config disables the IP check, or while
        // connected.
        if (ForbiddenUtil.forbidden) {
            return;
        }

        if (!RemoteConfigHelper.getInstance().isIpForbiddenEnabled()) {
            return;
        }

        if (isAppConnected()) {
            return;
        }

        // The stored country is shown only when no lookup is in progress. An in-progress lookup
        // reports through IpInfoEvent.
        if (!PreferenceStore.getInstance(getContext()).isIpInfoChecking()) {
            showIpInfoResult(PreferenceStore.getInstance(getContext()).getIpInfoCountry());
        }
    }

    public void onEventMainThread(ForbiddenUtil.IpInfoEvent e) {
        if (ForbiddenUtil.forbidden) {
            return;
        }

        String country = null;
        // A successful lookup uses the reported country. Any other status falls back to the stored
        // country.
        if (e.statusCode == HttpURLConnection.HTTP_OK) {
            ToolboxLog.info("HomeActivity", "ANR::API::FBD::IpInfoEvent, HTTP_OK");

            country = e.country;
        } else {
            ToolboxLog.info("HomeActivity", "ANR::API::FBD::IpInfoEvent, HTTP_ERROR");

            country = PreferenceStore.getInstance(getContext()).getIpInfoCountry();
        }

        showIpInfoResult(country);
    }

    /**
     * Updates the location text and, for a CN country confirmed by ForbiddenUtil.shouldDisconnect,
     * disconnects and sets ipInfoChecked. Empty input or a finishing activity changes nothing, and
     * any throwable is swallowed.
     */
    private void showIpInfoResult(String country) {
        ToolboxLog.info("HomeActivity", "ANR::API::FBD::showIpInfoResult, country = "
                + country);

        try {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (TextUtils.isEmpty(country)) {
                return;
            }

            CountryInfo countryInfo = CountryInfo.fromCode(country);
            if (userLocationText != null && countryInfo != null) {
                userLocationText.setText(countryInfo.name);
            }

            if (country.toUpperCase().equals("CN")
                    && ForbiddenUtil.shouldDisconnect(getActivity())) {
                messageHandler.obtainMessage(2).sendToTarget();

                ipInfoChecked = true;

                if (checkinDialog != null) {
                    checkinDialog.dismiss();
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * init the ss and start listening event
     */
    private void initShadowSocks() {
        try {
            ToolboxLog.info("HomeActivity", "ANR::initShadowSocks");

            // Added during onCreate and removed first thing in onDestroy, so shadowsocks status
            // reaches messageHandler for the life of this activity.
            LocalVpnService.addOnStatusChangedListener(statusListener);

            // AppProxyManager is created only on Lollipop and above, and the instance is not kept
            // here.
            if (AppProxyManager.isLollipopOrAbove) {
                new AppProxyManager(getContext());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // /////////////////////////////////
    // Start:OV::STATUS: Open VPN Status
    // /////////////////////////////////

    private void initOpenVpn() {
        // The listener is added before the service is bound.
        VpnStatus.addStateListener(vpnStatusCallback);

        openVpnManager = new de.blinkt.openvpn.OpenVpnManager(getContext());
        openVpnManager.bind();

        ToolboxLog.info("HomeActivity", "OV::STATUS::initOpenVPN, checkAppConnected=" + ServerHelper.isAppConnected(getContext()));
        ToolboxLog.info("HomeActivity", "OV::STATUS::initOpenVPN, isVPNActive=" + VpnStatus.isVPNActive());
    }

    /**
     * On the positive id it tracks the event, sends a disconnect and dismisses. On the negative id
     * it only dismisses. Any other id, or a null dialog, returns without dismissing. It returns
     * true on every path.
     */
    private boolean handleDisconnectKey(DialogInterface dialog, int which, KeyEvent event) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            EventTracker.track(getContext(), "V1_home_stoppopup_disconnect");

            messageHandler.obtainMessage(2).sendToTarget();
        } else if (DialogInterface.BUTTON_NEGATIVE != which || dialog == null) {
            return true;
        }

        dialog.dismiss();
        return true;
    }

    /**
     * Forwards OpenVPN state to messageHandler only when the stored VPN protocol is 1.
     * LEVEL_CONNECTED becomes message 6 with the log text; NOTCONNECTED with "NOPROCESS" becomes
     * message 7.
     */
    private VpnStatus.StateListener vpnStatusCallback = new VpnStatus.StateListener() {
        @Override
        public void setConnectedVPN(String uuid) {
        }

        @Override
        public void updateState(String state, String logmessage, int localizedResId,
                ConnectionStatus level) {
            ToolboxLog.info("HomeActivity", String.format("OV::STATUS::updateState, level=%s, state=%s, logMessage=%s", level, state, logmessage));

            if (PreferenceStore.getInstance(getContext()).getVpnProtocol() != 1) {
                return;
            }

            Message msg = null;
            if (level == ConnectionStatus.LEVEL_CONNECTED) {
                msg = messageHandler.obtainMessage(6);
                msg.obj = logmessage;
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED && "NOPROCESS".equals(state)) {
                ToolboxLog.info("HomeActivity", "SWITCH::OV::VPN::STATUS::updateState, level=" + level + ", state=" + state);

                msg = messageHandler.obtainMessage(7);
            } else {
                return;
            }

            msg.sendToTarget();
        }
    };

    // /////////////////////////////////
    // End:OV::STATUS: Open VPN Status
    // /////////////////////////////////

    private class ConnectTask extends BaseAsyncTask<Boolean, Void, Void> {

        /**
         * server is set in the background. It is later read by onPostExecute, onCancelled and
         * reportConnectTimeout, which check it for null before use.
         */
        Server server;
        Boolean detectPort = true;

        @Override
        protected Void doInBackground(Boolean... detectPort) {
            try {
                Crashlytics.log(Log.DEBUG, getLogTag(), "SWITCH::OV::STATUS::ConnectTask, doInBackground");

                // Only a single argument overrides the default detectPort of true; zero or several
                // arguments keep it.
                if (detectPort != null && detectPort.length == 1) {
                    this.detectPort = detectPort[0];
                }

                ToolboxLog.info("HomeActivity",
                        "SWITCH::OV::STATUS::ConnectTask, doInBackground, detectPort="
                                + this.detectPort);

                // In best-server mode the server comes from loadAutoServer with detectPort;
                // otherwise the saved server is loaded.
                server = ServerHelper.isBestServerMode(getContext()) == true ? ServerHelper
                        .loadAutoServer(getContext(), this.detectPort, serverCallback)
                        : ServerHelper.loadServer(getContext());

                ToolboxLog.info("HomeActivity",
                        "SWITCH::OV::STATUS::ConnectTask, doInBackground, server="
                                + server.getName());

                // Message 4 moves the map to the chosen server's country while the VPN starts.
                Message msg = messageHandler.obtainMessage(4);
                msg.obj = server.getCountryCode();
                msg.sendToTarget();

                ToolboxLog.info("HomeActivity",
                        "SWITCH::OV::STATUS::ConnectTask, doInBackground, isInterrupted="
                                + isInterrupted());

                if (!isInterrupted()) {
                    // A server whose host equals its default host is not started. onPostExecute or
                    // onCancelled then treats it as no usable server.
                    if (!server.getDefaultHost().equals(server.getHost())) {
                        ServerHelper.startVpnService(getContext(), server);
                    }
                } else {
                    // If the worker thread was interrupted, shadowsocks mode fakes a DISCONNECTED
                    // status so message 7 resets the UI.
                    if (PreferenceStore.getInstance(getContext()).isShadowsocksMode()) {
                        statusListener.onStatusChanged("user cancel",
                                LocalVpnService.STATUS.DISCONNECTED);
                    }
                }
            } catch (Throwable t) {
                ToolboxLog.error("HomeActivity",
                        "SWITCH::OV::STATUS::ConnectTask, doInBackground, Throwable="
                                + t);

                // Connect failures are logged and reported with the exception class and app
                // signature; nothing is rethrown.
                HomeActivity.reportConnectException(getContext(), t);
                t.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Crashlytics.log(Log.DEBUG, getLogTag(), "SWITCH::OV::STATUS::ConnectTask, onPreExecute");

            mainView.setState(1);
            mainView.views.startConnecting();

            mapView.startSearching();

            serverTipsText.setText(R.string.home_server_connecting);

            dropdownView.setBlueIcon();
            dropdownView.updateCountryText();

            resetRetryIndex();
            resetTimeoutTimer();
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Crashlytics.log(Log.DEBUG, getLogTag(), "SWITCH::OV::STATUS::ConnectTask, onPostExecute");

                dropdownView.updateCountryText();

                ToolboxLog.info("HomeActivity",
                        "OV::STATUS::ConnectTask, onPostExecute, host=" + server.getName());

                // Best-server mode shows a blue icon and the no-server dialog. A chosen server
                // shows a red icon and passes true to setState.
                if (server.getHost().equals(server.getDefaultHost())) {
                    if (ServerHelper.isBestServerMode(getContext())) {
                        dropdownView.setBlueIcon();
                        mainView.setState(0, false);
                    } else {
                        dropdownView.setRedIcon();
                        mainView.setState(0, true);
                    }

                    mainView.views.stopConnecting();
                    mainView.views.resetButton();

                    serverTipsText.setText(R.string.home_server_connect);

                    mapView.stopSearching();
                    cancelTimeoutTimer();

                    if (ServerHelper.isBestServerMode(getContext())) {
                        NoServerDialog.showNoServerDialog(getActivity(), noServerCallback);

                        cancelTimeoutTimer();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Checks the worker thread's interrupt flag, so a cancel that interrupts the worker stops
         * the VPN from starting.
         */
        boolean isInterrupted() {
            return Thread.currentThread().isInterrupted();
        }

        @Override
        protected void onCancelled() {
            try {
                ToolboxLog.info("HomeActivity",
                        "OV::STATUS::ConnectTask, onCancelled");

                messageHandler.obtainMessage(2).sendToTarget();

                serverTipsText.setText(R.string.home_server_connect);

                cancelTimeoutTimer();

                ToolboxLog.info("HomeActivity",
                        "OV::STATUS::ConnectTask, onCancelled, host=" + server.getHost());

                if (server.getHost().equals(server.getDefaultHost())) {
                    if (ServerHelper.isBestServerMode(getContext())) {
                        dropdownView.setBlueIcon();
                        mainView.setState(0, false);
                    } else {
                        dropdownView.setRedIcon();
                        mainView.setState(0, true);
                    }

                    mainView.views.stopConnecting();
                    mainView.views.resetButton();
                    serverTipsText.setText(R.string.home_server_connect);

                    mapView.stopSearching();

                    if (ServerHelper.isBestServerMode(getContext())) {
                        NoServerDialog.showNoServerDialog(getActivity(), noServerCallback);

                        cancelTimeoutTimer();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }

    // Status of network issues, no traffic
    // START

    private void checkConnectWhenOpen() {
        ToolboxLog.info("HomeActivity", "checkConnectWhenOpen");

        if (VipHelper.getInstance(getContext()).isSubscribed()) {
        } else if (TrafficHelper.getInstance(getContext()).getRemainingTraffic() <= 0) {
            return;
        }

        String settingsKey = getResources().getString(R.string.key_connect_when_open);
        boolean defVal = getResources().getBoolean(R.bool.defvalue_connect_when_open);
        boolean isAutoConnect = PreferenceStore.getInstance(getContext()).getBoolean(settingsKey, defVal);

        ToolboxLog.info("HomeActivity", "AUTO::checkConnectWhenOpen, isAutoConnect=" + isAutoConnect);

        if (!isAutoConnect) {
            return;
        }

        boolean appConnected = isAppConnected();

        ToolboxLog.info("HomeActivity", "AUTO::checkConnectWhenOpen, appConnected=" + appConnected);

        if (appConnected || ForbiddenUtil.isForbidden(getContext())) {
            return;
        }

        clickConnectView();
    }

    /**
     * Same rule as the idle branch of clickConnectView: any VIP level other than 100 with 0 or
     * fewer bytes left gets a fresh no-traffic dialog, with any showing one dismissed first.
     */
    private void startTrafficTask() {
        if (100 != VipHelper.getInstance(getContext()).getVipLevel()) {
            if (TrafficHelper.getInstance(getContext()).getRemainingTraffic() <= 0) {
                if (noTrafficDialog != null && noTrafficDialog.isShowing()) {
                    noTrafficDialog.dismiss();
                }

                noTrafficDialog = new NoTrafficDialog(getActivity());
                noTrafficDialog.setKeyListener(dialogKeyListener);
                noTrafficDialog.show();
            }
        }
    }

    /**
     * A start-up check-in runs only for non-subscribers and only when none is already running.
     */
    private void initCheckin() {
        ToolboxLog.info("HomeActivity", "API::Checkin, initCheckin isTaskRunning="
                + BaseAsyncTask.isRunning(checkinTask));

        if (BaseAsyncTask.isRunning(checkinTask)) {
            return;
        }

        if (!VipHelper.getInstance(getContext()).isSubscribed()) {
            checkinTask = CheckinUtil.start(getContext(), checkinCallback);
        }
    }

    /**
     * Shared by the no-traffic and gift dialogs. The positive id opens the VIP screen, and
     * returning false leaves the event unconsumed.
     */
    private DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (DialogInterface.BUTTON_POSITIVE == keyCode) {
                ActivityLauncher.start(getContext(), VipActivity.class);
            }
            return false;
        }
    };

    // END
    // Status of network issues, no traffic

    private boolean isAppConnected() {
        return ServerHelper.isAppConnected(getContext());
    }

    /**
     * Drops every pending timeout message. It is called when a connection is confirmed, a connect
     * fails or is cancelled, and on destroy.
     */
    final void cancelTimeoutTimer() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Fires 30 seconds after a connect starts. If the VPN is still not up, it shows the timeout
     * toast, reports it, and sends message 2 after 1000 ms, which cancels the ConnectTask.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!ServerHelper.isVpnConnected()) {
                reportConnectTimeout();
                if (messageHandler != null) {
                    Message newMessage = messageHandler
                            .obtainMessage(2);
                    messageHandler.sendMessageDelayed(newMessage, 1000);
                }
            }
        }
    };

    /**
     * Removes any earlier timeout before posting a new one, so only the latest attempt's 30,000 ms
     * deadline is live.
     */
    private void resetTimeoutTimer() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.sendEmptyMessageDelayed(0, 30 * 1000);
        }
    }

    /**
     * Reports a timeout with the server name when known, plus the IP country, network info and
     * Wi-Fi flag. Failures are only logged.
     */
    private void reportConnectTimeout() {
        try {
            ToolboxLog.info("HomeActivity", "CRASH::send_event_timeout");

            Toast.makeText(getContext(), getString(R.string.home_connect_timeout), Toast.LENGTH_LONG).show();

            Bundle bundle = new Bundle();
            if (connectTask != null && connectTask.server != null) {
                bundle.putString("server", connectTask.server.getName());
            }

            EventTracker.track(getContext(), "v2_home_connect_timeout", bundle);

            String ipCountry = PreferenceStore.getInstance(getContext()).getIpInfoCountry();
            String internetInfo = DeviceInfo.getNetworkInfo(getContext());
            boolean wifi = NetworkUtil.isWifi(getContext());

            EventReporter.send(getContext(), "v2_home_connect_timeout", ipCountry + ":" + internetInfo, "wifi:" + wifi);
        } catch (Throwable t) {
            t.printStackTrace();
            ToolboxLog.error("HomeActivity", "CRASH::send_event_timeout, t=" + t);
        }
    }

    /**
     * Static, taking a Context, so ConnectTask can report exceptions from its background thread.
     * Only the exception class name and the app signature are sent.
     */
    public static void reportConnectException(Context context, Throwable t) {
        try {
            String exceptionName = t.getClass().getName();

            String sign = AppInfo.getSignature(context);

            Bundle bundle = new Bundle();
            bundle.putString("excp", exceptionName);
            bundle.putString("sign", sign);
            EventTracker.track(context, "v1_home_connect_ex", bundle);

            EventReporter.send(context, "v1_home_connect_ex", exceptionName, sign);
        } catch (Throwable t1) {
            t1.printStackTrace();
        }
    }

}
