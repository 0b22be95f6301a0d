/*
 * Stand-in for ics-openvpn's AIDL interface IServiceStatus (obfuscated as core.f, its Stub as f.a_2; the code
 * only ever calls them so). StatusService returns an f.a_2 from onBind. Called members only:
 * a(g) = registerStatusCallback, b(g) = unregisterStatusCallback, a() = getLastConnectedVPN,
 * a(String,int,String) = setCachedPassword. The stub is a local Binder (no cross-process transactions).
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface f extends IInterface {

    ParcelFileDescriptor a(g callback) throws RemoteException;

    void b(g callback) throws RemoteException;

    String a() throws RemoteException;

    void a(String uuid, int type, String password) throws RemoteException;

    abstract class a_2 extends Binder implements f {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IServiceStatus";

        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
