package com.github.shadowsocks.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the background VPN service, shaped as the AIDL tool shapes one. The service is bound
 * in-process only, so the Stub carries no Parcel transaction code.
 */
public interface IShadowsocksService extends IInterface {

    /** The current tunnel state: 1 connecting, 2 connected, 3 stopping, 4 stopped. */
    int getState() throws RemoteException;

    void registerCallback(IShadowsocksServiceCallback cb) throws RemoteException;

    void unregisterCallback(IShadowsocksServiceCallback cb) throws RemoteException;

    /** Connects to the node with this server id; -1 stops the tunnel. */
    void use(int serverId) throws RemoteException;

    abstract class Stub extends Binder implements IShadowsocksService {
        private static final String DESCRIPTOR = "com.github.shadowsocks.aidl.IShadowsocksService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind the binder, or null when there is none in this process. */
        public static IShadowsocksService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IShadowsocksService ? (IShadowsocksService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
