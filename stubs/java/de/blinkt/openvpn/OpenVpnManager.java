/*
 * Stand-in for the app's OpenVPN manager from the ics-openvpn library: bind(), unbind(), disconnect(Context),
 * static start(Context, configText), static stop(Context).
 * The OpenVPN engine is not rebuilt. Starting reads the config's "remote <host> <port>" lines and opens a TCP
 * connection to the first that answers (in the background); it reports LEVEL_CONNECTED with the message
 * "SUCCESS,<time>,<server ip>,<port>,<proto>[AF_INET]:<port>,<profile uuid>" that App parses, or
 * LEVEL_NOTCONNECTED "NOPROCESS" when no remote answers. Stopping closes that connection and reports
 * LEVEL_NOTCONNECTED "NOPROCESS". States reach VpnStatus on the main thread. No packets are relayed.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public class OpenVpnManager {
    private static final String TAG = "OpenVPN";
    private static final int CONNECT_TIMEOUT_MS = 6000;

    private static final Object lock = new Object();
    /** Bumped by every start and stop: a result of an older start is dropped. */
    private static int generation;
    private static boolean running;
    private static Socket tunnel;

    public OpenVpnManager(Context context) {
    }

    /** Binds to the engine (the stand-in runs in this process: nothing to bind). */
    public void bind() {
        Log.i(TAG, "bind");
    }

    /** Unbinds from the engine. */
    public void unbind() {
        Log.i(TAG, "unbind");
    }

    /** Disconnects the running VPN. */
    public void disconnect(Context context) {
        stop(context);
    }

    /** Starts the VPN from the OpenVPN config text. */
    public static void start(Context context, String config) {
        final List<String[]> remotes = parseRemotes(config);
        final String proto = parseProto(config);
        final String uuid = UUID.nameUUIDFromBytes(String.valueOf(config).getBytes(StandardCharsets.UTF_8)).toString();
        final int gen;
        synchronized (lock) {
            closeTunnel();
            running = true;
            gen = ++generation;
        }
        Log.i(TAG, "start, remotes=" + remotes.size() + ", proto=" + proto);
        report(gen, null, "VPN_GENERATE_CONFIG", "", ConnectionStatus.LEVEL_START);
        new Thread(() -> connect(gen, remotes, proto, uuid), "OpenVPN-standin").start();
    }

    /** Stops the VPN. */
    public static void stop(Context context) {
        final int gen;
        synchronized (lock) {
            if (!running && !VpnStatus.isVPNActive()) {
                return;
            }
            running = false;
            closeTunnel();
            gen = ++generation;
        }
        Log.i(TAG, "stop");
        report(gen, null, "NOPROCESS", "No process running.", ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static void connect(int gen, List<String[]> remotes, String proto, String uuid) {
        for (String[] remote : remotes) {
            Socket socket = new Socket();
            try {
                // Only a TCP connect is tried, even when proto is udp, so a server that listens
                // only on UDP counts as not answering. OpenVPN itself would send UDP there.
                socket.connect(new InetSocketAddress(remote[0], Integer.parseInt(remote[1])), CONNECT_TIMEOUT_MS);
            } catch (Exception e) {
                Log.i(TAG, "connect " + remote[0] + ":" + remote[1] + " failed: " + e);
                close(socket);
                continue;
            }
            synchronized (lock) {
                if (gen != generation) {
                    close(socket);
                    return;
                }
                tunnel = socket;
            }
            String ip = socket.getInetAddress().getHostAddress();
            String message = "SUCCESS," + System.currentTimeMillis() + "," + ip + "," + remote[1] + ","
                    + proto + "[AF_INET]:" + remote[1] + "," + uuid;
            // Connected is reported as soon as the TCP connect succeeds, without any OpenVPN
            // handshake.
            report(gen, uuid, "CONNECTED", message, ConnectionStatus.LEVEL_CONNECTED);
            return;
        }
        synchronized (lock) {
            if (gen != generation) {
                return;
            }
            running = false;
        }
        report(gen, null, "NOPROCESS", "No remote answered", ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static void report(int gen, String uuid, String state, String message, ConnectionStatus level) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (lock) {
                if (gen != generation) {
                    return;
                }
            }
            if (uuid != null) {
                VpnStatus.setConnectedVPNProfile(uuid);
            }
            VpnStatus.updateStateString(state, message, 0, level);
        });
    }

    private static List<String[]> parseRemotes(String config) {
        List<String[]> remotes = new ArrayList<>();
        if (config == null) {
            return remotes;
        }
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 3 && "remote".equals(words[0])) {
                remotes.add(new String[]{words[1], words[2]});
            }
        }
        return remotes;
    }

    private static String parseProto(String config) {
        if (config != null) {
            for (String line : config.split("\n")) {
                String[] words = line.trim().split("\\s+");
                if (words.length >= 2 && "proto".equals(words[0])) {
                    return words[1];
                }
            }
        }
        return "udp";
    }

    private static void closeTunnel() {
        close(tunnel);
        tunnel = null;
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
