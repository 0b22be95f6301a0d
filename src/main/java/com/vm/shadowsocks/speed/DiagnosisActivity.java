/*
 * Runs a network diagnosis screen. On creation it writes device, locale, traffic and connection
 * facts into a timestamped text log. When the user taps the percent view, it loads the saved
 * servers and runs a background task that probes fixed hosts and each server's ports.
 * Worker-thread results reach the UI through the handler as messages, which append to the log,
 * update the progress text and animate the percent view. Once every server has been probed, the
 * screen fades to a result layout that offers to open the server list if any server counted as
 * reachable, or otherwise to email the log.
 */
package com.vm.shadowsocks.speed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.pelbenor.free.R;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.CountryInfo;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.server.Server;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.ui.ServersActivity;
import com.vm.shadowsocks.vip.VipHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import util.DeviceInfo;
import util.android.ToolboxLog;
import util.android.format.SizeFormatter;
import util.android.net.NetworkUtil;
import util.android.device.DeviceUtils;
import util.android.support.common.math.MathUtil;
import util.android.app.LocaleUtil;
import util.android.app.AppInfo;
import util.android.app.ActivityLauncher;
import util.android.support.v7.app.CommonActivity;
import util.com.analytics.events.EventTracker;
import util.net.SocketUtil;
import util.android.task.BaseAsyncTask;

/**
 * Screen flow: idle look from updateStatus(0), then a tap starts a run, then the result layout
 * from updateStatus(2) and setModelStatus(2) after the task has visited every server.
 */
public class DiagnosisActivity extends CommonActivity {

    private static final String LOG_TAG = "DiagnosisActivity";

    /**
     * True from onCreate until onDestroy; static, so it is readable without an instance of this
     * screen.
     */
    public static boolean isAlive;
    /**
     * Set by the first tap on the percent view, and cleared by setModelStatus(2) or onDestroy;
     * while true, back and navigation clicks open ExitDialog instead of leaving.
     */
    public static boolean isDiagnosing;

    private PercentView percentView;
    private TextView progressText;
    private TextView statusText;
    private TextView endProgressText;
    private TextView endButton;
    private View endButtonContainer;

    private View diagnosisStartLayout;
    private View diagnosisEndLayout;
    private boolean pendingStart = false;

    /**
     * A field rather than a loop local so that onPostExecute can see how far the server loop got;
     * after a complete run it equals servers.size().
     */
    private int currentIndex;
    /**
     * 0 before the run and 1 after the first tap; ConnectTask hands it to updateStatus in
     * onPreExecute, so the "doing" text appears when a run begins.
     */
    private int status = 0;
    /**
     * Range 0 to 100, matching percentView.setMax(100); written on the worker thread after each
     * server and read by message 3. Example: with 4 servers, after the second one it is 2*100/4 =
     * 50.
     */
    private int percent;
    /**
     * Filled by startConnectTask with load group 0 and then group 1, and probed in that order.
     */
    private List<Server> servers = new ArrayList<>();
    /**
     * Servers that counted as reachable; whether it is empty decides the end button's action, and
     * its first entry supplies the country text.
     */
    private List<Server> results = new ArrayList<>();
    /**
     * Accumulated report; each addResult call appends one timestamped line, and the whole text
     * becomes the email body.
     */
    private String testResult = "Test Result:\n";

    /**
     * The diagnosis probe targets, in one setting (default: the code's own list; tests point it at 127.0.0.1):
     * a socket on port 80 to each entry but the last three, then to the API host (third from last),
     * then an HTTP GET of the last two URLs.
     */
    public static String[] probeHosts = {"un.org", "welcometointernet.org", "icann.org", "time.is", "amazon.com",
            "google.com", "fast.com", "speedtest.net", "api.appvendor.example", "http://vpn.appvendor.example", "http://google.com"};

    /**
     * Built on the thread that creates the activity, so view updates requested from the worker run
     * there; the message codes are 0 for test start, 1 to start a connect run, 2 to log and show
     * text, and 3 to animate the percent.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                onTestStart();
            } else if (msg.what == 1) {
                // The separator marks in the log where each connect run begins.
                addResult(":::::::::::::::::::::::::::::::::");
                startConnectTask();
            } else if (msg.what == 2) {
                addResult((String) msg.obj);
                // The progress text shows only the latest message, while testResult keeps every
                // message.
                progressText.setText((String) msg.obj);
            } else if (msg.what == 3) {
                percentView.animateTo(percent, null);
            }
        }
    };

    @Override
    protected String getLogTag() {
        return "DiagnosisActivity";
    }

    /**
     * Callable from any thread; it only queues message 2, so the log append and text change happen
     * later on the handler thread, in posting order.
     */
    private void postResult(String result) {
        Message msg = handler.obtainMessage(2);
        msg.obj = result;
        msg.sendToTarget();
    }

    private void addResult(String result) {
        // Prefixes the bracketed timestamp from getTimeStamp and ends with a newline, so each
        // entry is one line of the report.
        result = getTimeStamp() + result + "\n";
        ToolboxLog.info(LOG_TAG, "addResult, res=" + result);
        // Every caller shown runs on the main thread, either directly or through the handler, so
        // the worker never writes this string.
        testResult += result;
    }

    private void onTestStart() {

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ToolboxLog.info(LOG_TAG, "REQ::onActivityResult " + requestCode + ", " + resultCode);
        switch (requestCode) {
            case 1983:
                if (resultCode == RESULT_OK) {
                    handler.obtainMessage(1).sendToTarget();
                }
                break;
        }
    }

    /**
     * Shared by the percent view and the end button container; it branches on the clicked view's
     * id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts a run through message 1 directly, leaving status and isDiagnosing unchanged.
            if (v.getId() == R.id.bottom_button_2) {
                ToolboxLog.info("onClick, bottom_button_2");
                postResult("connect start:");
                handler.obtainMessage(1).sendToTarget();
            } else if (R.id.percent_view == v.getId()) {
                ToolboxLog.info("onClick, percent_view");
                // Only the first tap acts: status moves to 1 and the view stops taking clicks, so
                // this view cannot start a second run.
                if (status == 0) {
                    status = 1;
                    isDiagnosing = true;
                    ToolboxLog.info("onClick, mIsDiagnosing=" + isDiagnosing);

                    postResult("connect start:");
                    // Messages are handled in queue order: the "connect start:" text logs first,
                    // then onTestStart, then the task starts.
                    handler.obtainMessage(0).sendToTarget();
                    handler.obtainMessage(1).sendToTarget();
                    v.setClickable(false);
                    EventTracker.logEvent(getContext(), "V2_diagnosis_start_click");
                }
            } else if (R.id.end_button_container == v.getId()) {
                ToolboxLog.info("onClick, end_button_container");
                // No reachable server means the log is emailed; otherwise the server list opens
                // and this screen closes.
                if (null == results || results.size() <= 0) {
                    EventTracker.logEvent(getContext(), "V2_diagnosis_result_send");
                    ActivityLauncher.sendEmail(getContext(), "feedback@appvendor.example", "Top VPN Diagnosis Result", testResult);
                } else {
                    EventTracker.logEvent(getContext(), "V2_diagnosis_result_connect");
                    ActivityLauncher.start(getContext(), ServersActivity.class);
                    finish();
                }
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press always emails the log, whatever the results; returning true consumes
            // the press, so the click listener does not also fire.
            if (R.id.end_button_container == v.getId()) {
                ToolboxLog.info("onLongClick, end_button_container");
                EventTracker.logEvent(getContext(), "V2_diagnosis_result_send");
                ActivityLauncher.sendEmail(getContext(), "feedback@appvendor.example", "Top VPN Diagnosis Result", testResult);
            }
            return true;
        }
    };

    /**
     * For 0, it shows the idle look and resets the percent view; for 1, it shows smaller,
     * normal-weight "doing" text; for 2, it cross-fades the layouts over 800 ms out plus 800 ms
     * in, 1.6 s in total. Any other value does nothing.
     */
    private void updateStatus(int status) {
        if (status == 0) {
            String text = getContext().getString(R.string.diagnosis_start_text);
            statusText.setText(text.toUpperCase());
            statusText.setTypeface(null, Typeface.BOLD);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

            percent = 0;
            percentView.animateTo(0, null);
        } else if (1 == status) {
            statusText.setText(R.string.diagnosis_doing_text);
            statusText.setTypeface(null, Typeface.NORMAL);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        } else if (2 == status) {
            // Resets only the field; the percent view itself is not animated back here.
            percent = 0;
            // Fade out the start layout, then fade in the result layout
            ValueAnimator valueAnimatorOut = ValueAnimator.ofFloat(1.0f, 0.0f);
            valueAnimatorOut.setDuration(800);
            valueAnimatorOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Guarded because findViewById returns null when the inflated layout lacks the
                    // id.
                    if (null != diagnosisStartLayout)
                        diagnosisStartLayout.setAlpha((Float) animation.getAnimatedValue());
                }
            });
            valueAnimatorOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The end layout was set to GONE in onCreate, so it takes space only once the
                    // fade-out has finished.
                    if (null != diagnosisEndLayout)
                        diagnosisEndLayout.setVisibility(View.VISIBLE);
                    ValueAnimator valueAnimatorIn = ValueAnimator.ofFloat(0.0f, 1.0f);
                    valueAnimatorIn.setDuration(800);
                    valueAnimatorIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (null != diagnosisEndLayout)
                                diagnosisEndLayout.setAlpha((Float) animation.getAnimatedValue());
                        }
                    });
                    valueAnimatorIn.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            valueAnimatorOut.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Both this and onNavigationClick leave only through super when no run is active;
        // otherwise leaving needs the dialog's negative button.
        ToolboxLog.info(LOG_TAG, "onBackPressed, mIsDiagnosing=" + isDiagnosing);
        addResult("onBackPressed");
        if (isDiagnosing)
            new ExitDialog();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated, so the flag is up for the whole visible life.
        isAlive = true;
        setContentView(R.layout.diagnosis_activity);
        setTitle(R.string.home_activity_menu_speedtest);
        getToolbar().removeAllViews();
        setupToolbar();
        percentView = (PercentView) findViewById(R.id.percent_view);
        percentView.setMax(100);
        percentView.setStrokeWidth(0.5f);
        percentView.setOnlayColor(getContext().getResources().getColor(R.color.white));
        percentView.setUnderlayColor(getContext().getResources().getColor(R.color.diagnosis_grey));
        percentView.setBgColor(getContext().getResources().getColor(R.color.transparent));
        percentView.setRippleColor(getContext().getResources().getColor(R.color.main_circle_ripple2_color));
        percentView.setOnClickListener(clickListener);
        ToolboxLog.info(LOG_TAG, "onCreate, mPercentView.isClickable=" + percentView.isClickable());

        progressText = (TextView) findViewById(R.id.progress_text);
        statusText = (TextView) findViewById(R.id.status_text);
        diagnosisStartLayout = findViewById(R.id.diagnosis_start_layout);
        diagnosisEndLayout = findViewById(R.id.diagnosis_end_layout);
        // Kept hidden until updateStatus(2) fades it in.
        if (null != diagnosisEndLayout)
            diagnosisEndLayout.setVisibility(View.GONE);

        endProgressText = (TextView) findViewById(R.id.end_progress_text);
        endButtonContainer = findViewById(R.id.end_button_container);
        endButtonContainer.setOnLongClickListener(longClickListener);
        endButtonContainer.setOnClickListener(clickListener);
        endButton = (TextView) findViewById(R.id.end_button);

        // Sets the idle look and resets percent to 0 before any run.
        updateStatus(0);
        EventTracker.logEvent(getContext(), "V2_diagnosis_pageshow");
        // These entries form the report header, written before any probe, so an emailed report
        // starts with the device and network facts.
        addResult("onCreate");
        addResult("AndroidId:" + DeviceUtils.getAndroidId(getContext()));
        // The same clamped count is logged twice, raw and in human-readable form.
        long traffic = MathUtil.clamp(0, TrafficHelper.getInstance(getContext()).getTrafficBytes(), Long.MAX_VALUE);
        addResult("traffic:" + traffic);
        addResult("ClientTraffic:" + SizeFormatter.humanReadableSize(traffic));
        addResult("SettingCountry:" + LocaleUtil.getCountry(getContext()));
        addResult("SettingLanguage:" + LocaleUtil.getLanguage(getContext()));
        addResult("IpInfoApiCountry:" + PreferenceStore.getInstance(getContext()).getIpInfoCountry());
        addResult("IpInfoApiIp:" + PreferenceStore.getInstance(getContext()).getIpInfoIp());
        addResult("VersionName:" + AppInfo.getVersionName(getContext()));
        addResult("VersionCode:" + AppInfo.getVersionCode(getContext()));
        addResult("SubscriptionsSupported:" + VipHelper.getInstance(getContext()).isSubscriptionsSupported());
        addResult("SDK_INT:" + Build.VERSION.SDK_INT);
        addResult("DnsServers:" + NetworkUtil.getDnsServers(getContext()));
        addResult("Connected:" + ServerHelper.isAppConnected(getContext()));
        addResult("Network type: " + NetworkUtil.getNetworkType(getContext()));
        addResult("ISP: " + DeviceInfo.getIspName(getContext()));
        addResult("isWifiConnected: " + NetworkUtil.isWifiConnected(getContext()));
    }

    @Override
    public void onNavigationClick(View view) {
        ToolboxLog.info(LOG_TAG, "onNavigationClick, mIsDiagnosing=" + isDiagnosing);
        addResult("onNavigationClick");
        if (isDiagnosing)
            new ExitDialog();
        else
            super.onNavigationClick(view);
    }

    /**
     * onPreExecute applies the current status on the main thread, doInBackground does all network
     * probing on a worker thread, and onPostExecute shows the result only if the server loop
     * finished.
     */
    private class ConnectTask extends BaseAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Crashlytics.log(Log.DEBUG, LOG_TAG, "ConnectTask, doInBackground");
                // The fixed hosts are probed first, before any server, and they do not change
                // results.
                runConnectTests();
                if (null != servers) {
                    for (currentIndex = 0; currentIndex < servers.size(); currentIndex++) {
                        Server server = servers.get(currentIndex);

                        // Each server is probed on port 80, then on its configured port, then on
                        // each listed TCP port, with a 3000 ms timeout each; every outcome is
                        // posted to the log.
                        boolean connectPort = SocketUtil.canConnect(server.getHost(), 80, 3000);
                        postResult("VPN::ConnectTask, connectPort=" + connectPort
                                + ", host=" + server.getName() + ":" + server.getHost()
                                + ", port=80, timeout=3000");

                        if (!TextUtils.isEmpty(server.getPort())) {
                            // A non-numeric port makes parseInt throw; the catch below then ends
                            // the whole run with currentIndex short of servers.size().
                            int port = Integer.parseInt(server.getPort());
                            connectPort = SocketUtil.canConnect(server.getHost(), port, 3000);
                            postResult("VPN::ConnectTask, connectPort=" + connectPort
                                    + ", host=" + server.getName() + ":" + server.getHost()
                                    + ", port=" + port + ", timeout=3000");
                        }

                        String[] openPorts = server.getTcpPorts();
                        if (null != openPorts) {
                            for (String openPort : openPorts) {
                                int port = Integer.parseInt(openPort);
                                connectPort = SocketUtil.canConnect(server.getHost(), port, 3000);
                                postResult("VPN::ConnectTask, connectPort=" + connectPort
                                        + ", host=" + server.getName() + ":" + server.getHost()
                                        + ", port=" + port + ", timeout=3000");
                            }
                        }

                        // Only the result of the last checked port decides whether the server counts
                        if (connectPort)
                            results.add(server);
                        // The float cast keeps the fraction until the final truncation. Example:
                        // with 3 servers, the first gives 1*100/3 = 33.33, so 33, and the last
                        // always gives 100.
                        percent = (int) ((float) (currentIndex + 1) * 100 / servers.size());
                        ToolboxLog.info(LOG_TAG, "VPN::ConnectTask, mCurrentPercent=" + currentIndex + "/" + servers.size());
                        // Message 3 reads percent when handled, so a later value may already have
                        // replaced this one.
                        handler.obtainMessage(3).sendToTarget();
                    }
                }

                // The second-to-last and then the last probe entries are fetched over HTTP after
                // all servers, and each response or error text is logged.
                String loadOkHttpResponse = fetchUrl(probeHosts[probeHosts.length - 2]);
                postResult("VPN::ConnectTask, loadOkHttpResponse=" + loadOkHttpResponse
                        + ", host=" + probeHosts[probeHosts.length - 2] + ", port=80, timeout=3000");
                loadOkHttpResponse = fetchUrl(probeHosts[probeHosts.length - 1]);
                postResult("VPN::ConnectTask, loadOkHttpResponse=" + loadOkHttpResponse
                        + ", host=" + probeHosts[probeHosts.length - 1] + ", port=80, timeout=3000");
            } catch (Throwable e) {
                // Any throwable is caught here, so doInBackground still returns and onPostExecute
                // runs.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                Crashlytics.log(Log.DEBUG, LOG_TAG, "ConnectTask, onPreExecute, mStatus=" + status);
                updateStatus(status);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Crashlytics.log(Log.DEBUG, LOG_TAG, "ConnectTask, onPostExecute");
            ToolboxLog.info(LOG_TAG, String.format("onPostExecute, mCurrentPercent= %1d / %2d",
                    currentIndex, servers.size() - 1));
            // Reached only after the loop passed the last server; a run cut short by an exception
            // leaves the start layout showing.
            if (null != servers && currentIndex >= servers.size()) {
                updateStatus(2);
                // Fills the end texts while the cross-fade started above is running.
                setModelStatus(2);
            }
        }
    }

    // Returns the response and its body as text, or the error text when the request fails
    private String fetchUrl(String url) {
        String response;
        try {
            // Each call builds its own dispatcher and client, so the two fetches share no
            // connection state.
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(64);
            dispatcher.setMaxRequestsPerHost(5);

            Request request = new Request.Builder().get().url(url).build();

            // Timeouts of 5 seconds for connect, read and write, with no retry on connection
            // failure, so one failed attempt yields error text; execute blocks, which is why this
            // runs on the worker.
            Response okResponse = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .dispatcher(dispatcher)
                    .build()
                    .newCall(request)
                    .execute();
            response = okResponse.toString()
                    + "\n" + "----------------------------------------------------------------------------------------------------\n"
                    + okResponse.body().string()
                    + "\n" + "----------------------------------------------------------------------------------------------------\n";
        } catch (Throwable e) {
            ToolboxLog.error(LOG_TAG, "TestTask\uff0c Throwable=" + e);
            // The exception's text becomes the logged result, so a failed fetch appears in the
            // report instead of stopping the run.
            response = e.toString();
        }
        return response;
    }

    /**
     * Declared to throw Exception so it can serve as the RxJava consumer in runConnectTests.
     */
    private void testConnectHost(String host) throws Exception {
        boolean connectPort = SocketUtil.canConnect(host, 80, 3000);
        postResult("VPN::ConnectTask, connectPort=" + connectPort
                + ", host=" + host
                + ", port=80, timeout=3000");
    }

    private String getTimeStamp() {
        // Time of day with milliseconds, then month/day/year, inside brackets followed by a space.
        String res = "[" + SizeFormatter.formatDate(System.currentTimeMillis(), "HH:mm:ss.SSS MM/dd/yyyy") + "] ";
        ToolboxLog.info(LOG_TAG, "getTimeStamp, res=" + res);
        return res;
    }

    /**
     * Requires a network; it appends group 0 and then group 1 to servers, and starts the task only
     * when currentIndex is below the list size, so with no servers loaded no task runs.
     */
    private void startConnectTask() {
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            servers.addAll(ServerHelper.loadServers(getContext(), 0));
            servers.addAll(ServerHelper.loadServers(getContext(), 1));
            if (currentIndex < servers.size())
                new ConnectTask().execute();
        } else
            Toast.makeText(getContext(), R.string.home_toast_no_internet, Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDiagnosing = false;
        isAlive = false;
        ToolboxLog.info(LOG_TAG, "onDestroy, mIsDiagnosing=" + isDiagnosing);
        addResult("onDestroy");
        handler.obtainMessage(0).sendToTarget();
        // Drops every pending message, so queued results cannot touch views after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Constructing it shows the dialog, and the instance is the button callback: positive keeps
     * the run going and only logs, while negative finishes the activity.
     */
    private class ExitDialog extends MaterialDialog.ButtonCallback {
        private ExitDialog() {
            addResult("ExitConfirmDialog");
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.diagnosis_exit_title)
                    .content(R.string.diagnosis_exit_content)
                    .positiveText(R.string.diagnosis_exit_pos)
                    .negativeColorRes(R.color.edit_text_color)
                    .positiveColorRes(R.color.primary_blue)
                    .negativeText(R.string.diagnosis_exit_neg)
                    .callback(this)
                    .show();
            EventTracker.logEvent(getContext(), "V2_diagnosis_stopopup_show");
        }

        @Override
        public void onPositive(MaterialDialog dialog) {
            EventTracker.logEvent(getContext(), "V2_diagnosis_stopopup_stay");
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
            EventTracker.logEvent(getContext(), "V2_diagnosis_stopopup_leave");
            finish();
        }
    }

    /**
     * Only value 2 acts; 0 and 1 fall into the empty branch.
     */
    public void setModelStatus(int modelStatus) {
        if (0 == modelStatus || 1 == modelStatus) {

        } else if (2 == modelStatus) {
            // Clearing the flag lets back and navigation clicks leave without the dialog once
            // results are shown.
            isDiagnosing = false;
            ToolboxLog.info(LOG_TAG, "setModelStatus, mIsDiagnosing=" + isDiagnosing);
            String progress;
            if (null != results && results.size() > 0) {
                // The first server in results, in load order, supplies the country name and
                // district shown as "country - district" inside the diagnosis_end_progress text.
                CountryInfo countryInfo = CountryInfo.fromCode(results.get(0).getCountryCode());
                progress = getContext().getString(countryInfo.name) + " - " + results.get(0).getDistrict();
                progress = getContext().getString(R.string.diagnosis_end_progress, progress);
                endProgressText.setText(progress);
                endButton.setText(R.string.diagnosis_end_connect_now);
                EventTracker.logEvent(getContext(), "V2_diagnosis_result_pageshow");
            } else {
                // With no reachable server, the button text switches to sending email, matching
                // the click branch that emails testResult.
                progress = getContext().getString(R.string.diagnosis_end_progress_all_fail);
                endProgressText.setText(progress);
                endButton.setText(R.string.diagnosis_end_send_email);
                EventTracker.logEvent(getContext(), "V2_diags_result_fail_pgshow");
            }
        }
    }

    private void runConnectTests() {
        // forEach with no scheduler runs on the calling worker thread, probing each host in order
        // and blocking until done. Example: with 11 entries, the copy holds indices 0 to 7, and
        // index 8 is probed below.
        io.reactivex.Observable.fromArray(java.util.Arrays.copyOf(probeHosts, probeHosts.length - 3))
                .forEach(host -> testConnectHost(host));
        // Probed on its own after the loop, and logged in the same format as testConnectHost.
        String apiHost = probeHosts[probeHosts.length - 3];
        boolean connectPort = SocketUtil.canConnect(apiHost, 80, 3000);
        postResult("VPN::ConnectTask, connectPort=" + connectPort
                + ", host=" + apiHost
                + ", port=80, timeout=3000");

    }
}
