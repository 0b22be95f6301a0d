/*
 * Stand-in for ics-openvpn's StatusListener.
 * In ics-openvpn, init(Context) binds to the engine's status service to copy its log and state into this
 * process's VpnStatus. The engine stand-in runs in this process and reports to VpnStatus itself, so there
 * is nothing to bind.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

public class StatusListener {

    public void init(Context context) {
        Log.i("OpenVPN", "StatusListener init (stand-in): the engine reports to VpnStatus in this process");
    }
}
