package com.vm.shadowsocks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vm.shadowsocks.core.LocalVpnService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

/**
 * Helpers for the VPN tests: waiting for background work that reports on the main looper, local ports,
 * and the static state (singletons, engine state) that outlives one Robolectric test.
 */
public final class VpnTestSupport {

    private VpnTestSupport() {
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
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
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** A port on 127.0.0.1 where nothing listens. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = localServer()) {
            return socket.getLocalPort();
        }
    }

    /** Clears a static singleton field (and its EventBus registration) left by an earlier test. */
    public static void resetSingleton(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            Object old = field.get(null);
            if (old != null && EventBus.getDefault().isRegistered(old)) {
                EventBus.getDefault().unregister(old);
            }
            field.set(null, null);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /** Resets the singletons and engine state the VPN tests touch. */
    public static void resetVpnState() {
        resetSingleton("com.vm.shadowsocks.notifier.Notifier", "instance");
        resetSingleton("com.vm.shadowsocks.server.PreferenceStore", "instance");
        resetSingleton("com.vm.shadowsocks.traffic.TrafficHelper", "instance");
        resetSingleton("com.vm.shadowsocks.vip.VipHelper", "instance");
        resetSingleton("util.android.traffic.TrafficHelper", "instance");
        resetSingleton("com.vm.shadowsocks.db.ServerListDbHelper", "instance");
        resetSingleton("com.pelbenor.free.commonlib.db.AllowedAppsDbHelper", "instance");
        resetSingleton("com.vm.shadowsocks.config.RemoteConfigHelper", "instance");
        LocalVpnService.IsRunning = false;
        LocalVpnService.ProxyUrl = null;
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
