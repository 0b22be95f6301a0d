/*
 * Stand-in for ics-openvpn's de.blinkt.openvpn.core.VpnStatus.
 * The OpenVPN engine is not rebuilt: this keeps the state and byte-count listeners and the last state as the
 * app's code uses them. As in ics-openvpn, listeners are called on the thread that reports, and
 * addStateListener replays the last state to the new listener. Byte counts reach the ByteCountListeners only
 * when something calls updateByteCount (as the engine would); they are not replayed.
 */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    private static String lastState = "NOPROCESS";
    private static String lastStateMessage = "";
    private static int lastStateResId = 0;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String lastConnectedVpnUuid;
    private static long lastIn;
    private static long lastOut;

    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            if (lastState != null) {
                listener.updateState(lastState, lastStateMessage, lastStateResId, lastLevel);
            }
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) {
            byteCountListeners.add(listener);
        }
    }

    public static synchronized void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /** As ics-openvpn: active unless the last level is "not connected". */
    public static synchronized boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static synchronized String getLastConnectedVPNProfile() {
        return lastConnectedVpnUuid;
    }

    public static synchronized void setConnectedVPNProfile(String uuid) {
        lastConnectedVpnUuid = uuid;
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastStateMessage = message;
        lastStateResId = resId;
        lastLevel = level;
        if (level == ConnectionStatus.LEVEL_START) {
            // a new engine process counts its bytes from zero
            lastIn = 0;
            lastOut = 0;
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level);
        }
    }

    /** The engine's running totals; the listeners get them with the change since the last update. */
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}
