package com.vm.shadowsocks.core;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelbenor.free.commonlib.CommonVpnService;
import com.vm.shadowsocks.ui.ConnectTimeHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import de.greenrobot.event.EventBus;

/**
 * The app's Shadowsocks VPN service (lineage: dawei101/shadowsocks-android-java).
 * <p>
 * Started with {@link #ProxyUrl} set to {@code ss://method:password@host:port}: it reports CONNECTING, checks
 * that the server answers on its port (TCP connect), builds the VPN interface through
 * {@link CommonVpnService#getBuilder()} (so the apps of the block list stay out of the VPN) and reports
 * CONNECTED, then posts a {@link TimeLoopEvent} each second until it leaves CONNECTED; when the server doesn't
 * answer it reports DISCONNECTED. Clearing {@link #IsRunning} (as
 * HomeActivity, NotifierActionActivity and PreferenceActivity do) stops it and reports DISCONNECTED.
 * Listeners are called on the main thread.
 * <p>
 * Relaying the packets through the Shadowsocks server (TCP/UDP proxy, DNS proxy, ciphers) is the engine, and
 * it is not rebuilt here: the interface gets no route, so the device's traffic keeps its own way instead of
 * ending in a tun nobody reads. The tun is optional: establish() gives null when the system refuses it (and
 * under Robolectric), and the service still runs and reports its state.
 */
public class LocalVpnService extends CommonVpnService {
    private static final String TAG = "LocalVpnService";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    public static String ProxyUrl;
    /**
     * Cleared from the main thread and other components and polled by the worker thread, hence
     * volatile.
     */
    public static volatile boolean IsRunning = false;

    public enum STATUS {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    public interface onStatusChangedListener {
        void onStatusChanged(String status, STATUS state);

        void onLogReceived(String logString);
    }

    /** Posted each second while connected (this service, StatusService for OpenVPN); carries the connected time in ms. */
    public static class TimeLoopEvent {
        public final long connectedTime;

        public TimeLoopEvent(long connectedTime) {
            this.connectedTime = connectedTime;
        }
    }

    /** Posted when a free user has no traffic left. */
    public static class NoTrafficEvent {
    }

    /**
     * Copy-on-write, so a listener may remove itself during a dispatch; adding one twice has no
     * effect.
     */
    private static final Set<onStatusChangedListener> listeners = new CopyOnWriteArraySet<>();

    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        listeners.remove(listener);
    }

    private final Handler timeLoopHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeLoop = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new TimeLoopEvent(ConnectTimeHelper.getElapsedMillis(getApplicationContext())));
            timeLoopHandler.postDelayed(this, 1000);
        }
    };

    private Thread worker;
    private String workerUrl;
    private boolean destroyed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            String url = ProxyUrl;
            // A repeated start with the same URL while its worker runs is ignored. Any other start
            // replaces the worker, and the old thread, no longer current, ends without reporting.
            if (worker != null && worker.isAlive() && IsRunning && url != null && url.equals(workerUrl)) {
                return START_NOT_STICKY;
            }
            IsRunning = true;
            workerUrl = url;
            worker = new Thread(() -> work(url), TAG);
            worker.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            // Set so the DISCONNECTED report that follows doesn't call stopSelf on a destroyed
            // service.
            destroyed = true;
            IsRunning = false;
            if (worker != null) {
                // Breaks the worker out of its sleep; it is still current, so it reports
                // DISCONNECTED.
                worker.interrupt();
            }
        }
    }

    private void work(String url) {
        Thread self = Thread.currentThread();
        ParcelFileDescriptor tun = null;
        try {
            postStatus(self, "connecting", STATUS.CONNECTING);
            String[] server = parseProxyUrl(url);
            if (server == null) {
                writeLog("invalid proxy url");
                return;
            }
            String host = server[2];
            int port = Integer.parseInt(server[3]);
            if (!canConnect(host, port)) {
                writeLog("server " + host + ":" + port + " does not answer");
                return;
            }
            // The reachability test can take up to CONNECT_TIMEOUT_MS, and in that time the
            // service may have been stopped or restarted.
            if (!IsRunning || !isCurrent(self)) {
                return;
            }
            tun = establishVpn(host);
            writeLog("connected to " + host + ":" + port + (tun == null ? " (no tun)" : ""));
            postStatus(self, "connected", STATUS.CONNECTED);
            // Polled every 100 ms, so a cleared IsRunning ends the connection within about that
            // time.
            while (IsRunning && isCurrent(self)) {
                Thread.sleep(100);
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable e) {
            Log.e(TAG, "run, Throwable=" + e);
            writeLog("error: " + e);
        } finally {
            close(tun);
            // Only the current worker clears IsRunning and reports, so a replaced worker can't
            // stop its successor.
            if (isCurrent(self)) {
                IsRunning = false;
                postStatus(self, "disconnected", STATUS.DISCONNECTED);
            }
        }
    }

    /**
     * Synchronized because worker is replaced under the same lock from the main thread.
     */
    private synchronized boolean isCurrent(Thread thread) {
        return worker == thread;
    }

    /** ss://method:password@host:port -> {method, password, host, port}, or null. */
    static String[] parseProxyUrl(String url) {
        if (url == null || !url.startsWith("ss://")) {
            return null;
        }
        String rest = url.substring("ss://".length());
        // The last '@' splits the URL, so the password may contain '@'. The first ':' of the user
        // part splits it, so only the password may contain ':'.
        int at = rest.lastIndexOf('@');
        if (at < 0) {
            return null;
        }
        String user = rest.substring(0, at);
        String address = rest.substring(at + 1);
        int colon = user.indexOf(':');
        int portColon = address.lastIndexOf(':');
        if (colon < 0 || portColon <= 0) {
            return null;
        }
        try {
            // Only checks that the port is an int; an out-of-range port fails later in canConnect
            // and becomes false.
            Integer.parseInt(address.substring(portColon + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        return new String[]{user.substring(0, colon), user.substring(colon + 1),
                address.substring(0, portColon), address.substring(portColon + 1)};
    }

    private static boolean canConnect(String host, int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private ParcelFileDescriptor establishVpn(String session) {
        try {
            Builder builder = getBuilder();
            // The server host is the session name. Any failure gives null, and the service runs on
            // without a tun.
            builder.setSession(session);
            builder.setMtu(1500);
            builder.addAddress("10.8.0.2", 32);
            return builder.establish();
        } catch (Throwable e) {
            Log.e(TAG, "establishVpn, Throwable=" + e);
            return null;
        }
    }

    private static void close(ParcelFileDescriptor tun) {
        try {
            if (tun != null) {
                tun.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void postStatus(Thread self, String message, STATUS status) {
        Log.i(TAG, "status " + status + ", " + message);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (onStatusChangedListener listener : listeners) {
                listener.onStatusChanged(message, status);
            }
            // Each status clears the time loop first, so at most one loop runs; only CONNECTED
            // starts it again.
            timeLoopHandler.removeCallbacks(timeLoop);
            if (status == STATUS.CONNECTED) {
                timeLoopHandler.post(timeLoop);
            }
            if (status == STATUS.DISCONNECTED) {
                // Here this is the service. A DISCONNECTED queued before a new start, or after
                // onDestroy, must not stop the service.
                synchronized (this) {
                    if (worker == self && !destroyed) {
                        stopSelf();
                    }
                }
            }
        });
    }

    private static void writeLog(String log) {
        Log.i(TAG, log);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (onStatusChangedListener listener : listeners) {
                listener.onLogReceived(log);
            }
        });
    }
}
