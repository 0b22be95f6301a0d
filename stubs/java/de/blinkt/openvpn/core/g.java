/*
 * Stand-in for ics-openvpn's AIDL interface IStatusCallbacks (obfuscated as core.g; the code only ever calls
 * it g). The app's StatusService only receives it as a parameter.
 */
package de.blinkt.openvpn.core;

import android.os.IInterface;

public interface g extends IInterface {
}
