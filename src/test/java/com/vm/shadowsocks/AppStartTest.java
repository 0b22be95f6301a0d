package com.vm.shadowsocks;

import static com.vm.shadowsocks.VpnTestSupport.closedPort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.vm.shadowsocks.crash.CrashHandlerInstaller;
import com.vm.shadowsocks.db.ServerListDbHelper;
import com.vm.shadowsocks.server.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * App start-up: the server database seeded once, the crash handler installed (filtered exceptions swallowed,
 * the others passed on), the OpenVPN status listener registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class AppStartTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        com.vm.shadowsocks.db.ApiUrls.setHost("127.0.0.1:" + closedPort());
    }

    @After
    public void tearDown() {
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        app.onTerminate();
    }

    @Test
    public void seedsTheServerDatabaseOnce() {
        ServerListDbHelper db = ServerListDbHelper.getInstance(app);
        assertEquals(13, db.queryAllServers().size());
        assertEquals(9, db.initializer.queryAll().size());
        assertEquals("20190710", db.getConfigVersion().get("config_ver_code"));

        db.initDatabase();
        assertEquals(13, db.queryAllServers().size());
        assertEquals(9, db.initializer.queryAll().size());
    }

    @Test
    public void installsTheCrashHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandlerInstaller);

        RuntimeException fromAds = new RuntimeException("ads failed");
        fromAds.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("com.google.android.gms.ads.internal.Foo", "bar", "Foo.java", 1)});
        handler.uncaughtException(Thread.currentThread(), fromAds);
        assertTrue("a filtered exception is swallowed", VpnTestApp.passedOn.isEmpty());

        IllegalStateException other = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), other);
        assertEquals(1, VpnTestApp.passedOn.size());
        assertTrue(VpnTestApp.passedOn.get(0) == other);
    }

    @Test
    public void listensToOpenVpnInOpenVpnMode() {
        PreferenceStore.getInstance(app).setVpnProtocol(1);
        VpnStatus.updateStateString("CONNECTED", "SUCCESS,1,127.0.0.1,1194,tcp[AF_INET]:1194,x", 0,
                ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void ignoresOpenVpnInShadowsocksMode() {
        PreferenceStore.getInstance(app).setVpnProtocol(0);
        VpnStatus.updateStateString("CONNECTED", "SUCCESS,1,127.0.0.1,1194,tcp[AF_INET]:1194,x", 0,
                ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
