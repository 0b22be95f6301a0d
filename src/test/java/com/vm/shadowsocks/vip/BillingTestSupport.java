package com.vm.shadowsocks.vip;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: an EventBus subscriber that records the billing events, and waiting for background work. */
public class BillingTestSupport {

    /** Forgets the VipHelper an earlier test left behind, as a fresh app start would. */
    public static void resetVipHelper() throws Exception {
        java.lang.reflect.Field field = VipHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Records every billing event posted on EventBus (register it on EventBus.getDefault()). */
    public static class Collector {
        public final List<Object> events = new ArrayList<>();

        public void onEventMainThread(VipHelper.IapSetupFinishedEvent e) {
            events.add(e);
        }

        public void onEventMainThread(VipHelper.PurchaseResultEvent e) {
            events.add(e);
        }

        public void onEventMainThread(AdvertisingIdProvider.RestoreEvent e) {
            events.add(e);
        }

        public <T> List<T> of(Class<T> type) {
            List<T> list = new ArrayList<>();
            for (Object e : events) {
                if (type.isInstance(e)) {
                    list.add(type.cast(e));
                }
            }
            return list;
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there); fails after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
