package com.github.shadowsocks.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback the background VPN service reports through, shaped as the AIDL tool shapes one. Bound
 * in-process only, so the Stub carries no Parcel transaction code.
 */
public interface IShadowsocksServiceCallback extends IInterface {

    void stateChanged(int state, String profileName, String msg) throws RemoteException;

    void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException;

    abstract class Stub extends Binder implements IShadowsocksServiceCallback {
        private static final String DESCRIPTOR = "com.github.shadowsocks.aidl.IShadowsocksServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind the binder, or null when there is none in this process. */
        public static IShadowsocksServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IShadowsocksServiceCallback ? (IShadowsocksServiceCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
