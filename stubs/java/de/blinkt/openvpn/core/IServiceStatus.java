/*
 * Stand-in for ics-openvpn's AIDL interface IServiceStatus and its Stub. StatusService returns a Stub from
 * onBind. Called members only. The stub is a local Binder (no cross-process transactions).
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IServiceStatus extends IInterface {

    ParcelFileDescriptor registerStatusCallback(IStatusCallbacks callback) throws RemoteException;

    void unregisterStatusCallback(IStatusCallbacks callback) throws RemoteException;

    String getLastConnectedVPN() throws RemoteException;

    void setCachedPassword(String uuid, int type, String password) throws RemoteException;

    abstract class Stub extends Binder implements IServiceStatus {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IServiceStatus";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
