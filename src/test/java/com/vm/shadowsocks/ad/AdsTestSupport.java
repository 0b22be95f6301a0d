package com.vm.shadowsocks.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the ads / traffic / check-in tests: the app keeps its helpers in static singletons that hold the
 * Application they were made with, and Robolectric gives each test a new Application, so each test drops them.
 */
public final class AdsTestSupport {
    private AdsTestSupport() {
    }

    /** Drops the static singletons of the app's helpers (and of the ads stand-in) these tests go through. */
    public static void resetSingletons() {
        String[] names = {
                "com.vm.shadowsocks.ad.AdManager2",
                "com.vm.shadowsocks.ad.NativeBannerAd",
                "com.vm.shadowsocks.traffic.TrafficHelper",
                "com.vm.shadowsocks.server.PreferenceStore",
                "com.vm.shadowsocks.vip.VipHelper",
                "com.google.android.gms.ads.MobileAds",
        };
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name);
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                            && f.getType() != String.class) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not in this build
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is posted to the main looper (the stand-in's "no fill" reports, onPostExecute ...). */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an AsyncTask's background part, then runs its onPostExecute on the main looper. */
    public static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(30, TimeUnit.SECONDS);
        idleMain();
    }
}
