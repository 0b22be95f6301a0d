package com.vm.shadowsocks.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.db.ApiUrls;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

/** Helpers for the screen tests: the backend stand-in, the static state an earlier test leaves, events, texts. */
public final class ScreensTestSupport {

    private ScreensTestSupport() {
    }

    /** Forgets the static state an earlier test left: the EventBus subscribers, the forbidden flag. */
    public static void resetStatics() {
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ForbiddenUtil.forbidden = false;
    }

    /** Starts the backend stand-in on 127.0.0.1 and points ApiUrls at it. */
    public static int startBackend() throws IOException {
        int port = BackendServer.start();
        ApiUrls.setHost("127.0.0.1:" + port);
        return port;
    }

    /** No network: ApiUrls points at a local port where nothing listens. */
    public static void pointAtNothing() throws IOException {
        BackendServer.stop();
        ApiUrls.setHost("127.0.0.1:" + VpnTestSupport.closedPort());
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        if (!VpnTestSupport.waitFor(condition, 15000)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** The next activity intent started anywhere in the app, or null. */
    public static Intent nextStartedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The texts of the visible TextViews (buttons too) under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** As visibleTexts, but only views that are on the screen (a closed drawer's are not). */
    public static List<String> onScreenTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts, true);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        collect(view, texts, false);
    }

    private static void collect(View view, List<String> texts, boolean onScreen) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (onScreen && !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, onScreen);
            }
        }
    }

    /** Records every event posted on EventBus.getDefault() (register it there). */
    public static class EventRecorder {
        public final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

        public void onEvent(Object event) {
            events.add(event);
        }

        public <T> T first(Class<T> type) {
            synchronized (events) {
                for (Object e : events) {
                    if (type.isInstance(e)) {
                        return type.cast(e);
                    }
                }
            }
            return null;
        }
    }
}
