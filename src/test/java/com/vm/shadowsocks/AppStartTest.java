/*
 * Checks what App sets up when it starts. The server database keeps its seeded counts after
 * initDatabase runs again. The installed default handler swallows exceptions whose top frame is in
 * the ads package and passes others on to the handler VpnTestApp set. OpenVPN state changes bind
 * and unbind a service only when protocol 1 is selected.
 */
package com.vm.shadowsocks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.vm.shadowsocks.crash.CrashHandlerInstaller;
import com.vm.shadowsocks.db.ServerListDbHelper;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/** App start-up: the server database seeded once, the crash handler, the OpenVPN status listener. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void seedsTheServerDatabaseOnce() {
        ServerListDbHelper db = ServerListDbHelper.getInstance(app);
        // The first pass checks App's own seeding; the second checks after an extra initDatabase
        // call, so equal counts show that seeding adds no duplicates.
        for (int i = 0; i < 2; i++) { // as App seeded it, then after seeding again
            assertEquals(13, db.queryAllServers().size());
            assertEquals(9, db.openVpnServerDb.queryAll().size());
            db.initDatabase();
        }
        assertEquals("20190710", db.getConfigVersion().get("config_ver_code"));
    }

    @Test
    public void installsTheCrashHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandlerInstaller);
        RuntimeException fromAds = new RuntimeException("ads failed");
        // The only stack frame sits in the ads package, which is what the crash handler filters
        // on.
        fromAds.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("com.google.android.gms.ads.internal.Foo", "bar", "Foo.java", 1)});
        handler.uncaughtException(Thread.currentThread(), fromAds);
        // VpnTestApp clears passedOn before each App starts, so an empty list means the handler
        // did not forward this exception.
        assertTrue("a filtered exception is swallowed", VpnTestApp.passedOn.isEmpty());

        IllegalStateException other = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), other);
        assertEquals(1, VpnTestApp.passedOn.size());
        assertSame(other, VpnTestApp.passedOn.get(0));
        // loggedWhenPassedOn is captured inside VpnTestApp's handler, so the event must already be
        // logged when the exception is forwarded.
        assertTrue("the crash is logged before the process ends",
                VpnTestApp.loggedWhenPassedOn.contains("event=App_UncaughtException, Message=boom"));
    }

    @Test
    public void bindsStatusServiceOnOpenVpnStatesInOpenVpnModeOnly() {
        String success = "SUCCESS,1,127.0.0.1,1194,tcp[AF_INET]:1194,x";
        // With protocol 0, a CONNECTED state binds nothing; with protocol 1, the same state binds
        // one service.
        PreferenceStore.getInstance(app).setVpnProtocol(0);
        VpnStatus.updateStateString("CONNECTED", success, 0, ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        PreferenceStore.getInstance(app).setVpnProtocol(1);
        VpnStatus.updateStateString("CONNECTED", success, 0, ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // A NOPROCESS state at LEVEL_NOTCONNECTED unbinds the connection made above.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
