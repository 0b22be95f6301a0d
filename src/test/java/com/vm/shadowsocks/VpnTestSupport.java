package com.vm.shadowsocks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.vm.shadowsocks.core.LocalVpnService;
import com.vm.shadowsocks.db.ApiUrls;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

/** Shared test helpers: the static state one test leaves to the next, the backend stand-in, ports, waiting. */
public final class VpnTestSupport {

    /** Classes whose static objects (singletons, executors, the default EventBus) outlive a test. */
    private static final String[] STATICS = {"com.vm.shadowsocks.notifier.Notifier",
            "com.vm.shadowsocks.server.PreferenceStore", "com.vm.shadowsocks.traffic.TrafficHelper",
            "com.vm.shadowsocks.vip.VipHelper", "com.vm.shadowsocks.db.ServerListDbHelper",
            "com.vm.shadowsocks.config.RemoteConfigHelper", "com.vm.shadowsocks.ad.AdManager2",
            "com.vm.shadowsocks.ad.NativeBannerAd", "com.vm.shadowsocks.event.EventReporter",
            "util.android.traffic.TrafficHelper", "util.android.vpn.VpnSettings", "util.android.stats.TrafficStatsHelper",
            "com.pelbenor.free.commonlib.db.AllowedAppsDbHelper", "com.google.android.gms.ads.MobileAds",
            "de.greenrobot.event.EventBus"};

    private VpnTestSupport() {
    }

    /**
     * Run by VpnTestApp before each test's App starts. An earlier test's work still running could reach this test's
     * listeners, backend or (through singletons it re-creates) its stores: it is stopped and waited for (Shadowsocks
     * workers, the app's executors with their delayed events, AsyncTasks, a pending OpenVPN connect), what it posted
     * runs with no listener left, then the singletons, engine state and backend stand-in are dropped.
     */
    public static void reset() {
        // Cleared first. Each thread named LocalVpnService then gets up to 2 s to end, and one
        // still running after that is not waited for further.
        LocalVpnService.IsRunning = false;
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ("LocalVpnService".equals(thread.getName())) {
                    thread.join(2000);
                }
            }
            for (String name : STATICS) {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    f.setAccessible(true);
                    // Only static fields holding an ExecutorService. shutdownNow drops queued and
                    // delayed tasks and interrupts running ones, and each gets up to 5 s to
                    // finish.
                    if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof ExecutorService) {
                        ((ExecutorService) f.get(null)).shutdownNow();
                        ((ExecutorService) f.get(null)).awaitTermination(5, TimeUnit.SECONDS);
                    }
                }
            }
            // The shared AsyncTask pool is not shut down. It is polled every 10 ms, up to 500
            // times (about 5 s), until nothing is active or queued.
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            for (int i = 0; i < 500 && tasks.getActiveCount() + tasks.getQueue().size() > 0; i++) {
                Thread.sleep(10);
            }
            ((Collection<?>) field(VpnStatus.class, "stateListeners").get(null)).clear();
            ((Collection<?>) field(VpnStatus.class, "byteCountListeners").get(null)).clear();
            ((Collection<?>) field(LocalVpnService.class, "listeners").get(null)).clear();
            Field generation = field(de.blinkt.openvpn.OpenVpnManager.class, "generation");
            // Changed before idle(), so work posted earlier runs only after these values have
            // changed.
            generation.setInt(null, generation.getInt(null) + 1);
            field(de.blinkt.openvpn.OpenVpnManager.class, "running").setBoolean(null, false);
            idle();
            // Final fields, primitives and Strings are left alone. Static finals cannot be set by
            // reflection, and a primitive cannot be set to null.
            for (String name : STATICS) {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                            && f.getType() != String.class) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Any reflection failure fails the test at app start instead of leaving state half
            // cleared.
            throw new AssertionError(e);
        }
        // Sent after the listeners are cleared, so the next test starts in a not-connected state
        // that no leftover listener hears.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        LocalVpnService.IsRunning = false;
        LocalVpnService.ProxyUrl = null;
        com.vm.shadowsocks.ui.ForbiddenUtil.forbidden = false;
        com.vm.shadowsocks.speed.DiagnosisActivity.isDiagnosing = false;
        PlayBillingStandIn.clearPurchases();
        // Every test starts with no backend. Tests that need one call startBackend.
        pointAtNothing();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts the backend stand-in on 127.0.0.1 and points ApiUrls at it. */
    public static int startBackend() throws IOException {
        int port = BackendServer.start();
        ApiUrls.setHost(BackendServer.hostPort());
        return port;
    }

    /** No network: the backend stopped, ApiUrls at a local port where nothing listens. */
    public static void pointAtNothing() {
        BackendServer.stop();
        ApiUrls.setHost("127.0.0.1:" + closedPort());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        if (!waitFor(condition, 30000)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked after each idle, and once more after the deadline passes. An
        // interrupt returns false.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A listening server on 127.0.0.1. */
    public static ServerSocket localServer() throws IOException {
        // Port 0 lets the system choose a free port. The socket is bound to loopback only.
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** A port on 127.0.0.1 where nothing listens. */
    public static int closedPort() {
        // Closed before the port is returned, so nothing listens there.
        try (ServerSocket socket = localServer()) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Clears a static singleton field (and its EventBus registration) left by an earlier test. */
    public static void resetSingleton(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            Object old = field.get(null);
            // Unregistered, so the old instance stops receiving events from the default bus. An
            // unknown class or field is ignored and changes nothing.
            if (old != null && EventBus.getDefault().isRegistered(old)) {
                EventBus.getDefault().unregister(old);
            }
            field.set(null, null);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /** The store holds the user's subscription when the app starts (a fresh VipHelper reads it). */
    public static void ownPurchase(String token) {
        PlayBillingStandIn.addPurchase("subs", "top_vpn_year", token);
        resetSingleton("com.vm.shadowsocks.vip.VipHelper", "instance");
    }

    /** The next activity intent started anywhere in the app, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The texts of the visible TextViews under root in layout order; onScreen: only those on the screen. */
    public static List<String> texts(View view, boolean onScreen) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE, or off screen when onScreen is set, adds nothing, and
        // neither do its children. Texts that are empty after trimming are dropped.
        if (view == null || view.getVisibility() != View.VISIBLE
                || onScreen && !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i), onScreen));
        }
        return texts;
    }

    /** Records every event posted on EventBus.getDefault() from its creation on. */
    public static class Events {
        /**
         * Synchronized because events may arrive on other threads. of() holds the lock while
         * iterating.
         */
        public final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

        public Events() {
            EventBus.getDefault().register(this);
        }

        /**
         * With a parameter of type Object, this method receives every event posted.
         */
        public void onEvent(Object event) {
            events.add(event);
        }

        public <T> List<T> of(Class<T> type) {
            List<T> list = new ArrayList<>();
            synchronized (events) {
                for (Object e : events) {
                    if (type.isInstance(e)) {
                        list.add(type.cast(e));
                    }
                }
            }
            return list;
        }

        public <T> T first(Class<T> type) {
            List<T> list = of(type);
            // null when no event of that type was recorded.
            return list.isEmpty() ? null : list.get(0);
        }
    }
}
