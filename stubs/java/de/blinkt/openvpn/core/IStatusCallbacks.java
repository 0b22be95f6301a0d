/*
 * Stand-in for ics-openvpn's AIDL interface IStatusCallbacks. The app's StatusService only receives it as a
 * parameter.
 */
package de.blinkt.openvpn.core;

import android.os.IInterface;

public interface IStatusCallbacks extends IInterface {
}
