package com.github.shadowsocks;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.github.shadowsocks.aidl.IShadowsocksService;
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback;

/**
 * Binds the background VPN service. While bound, bgService is its interface; subclasses hear of the
 * binding through onServiceConnected/onServiceDisconnected and of the service's death through
 * binderDied.
 */
public class ServiceBoundContext extends ContextWrapper implements IBinder.DeathRecipient {

    private IBinder binder;
    private volatile IShadowsocksService bgService;
    private IShadowsocksServiceCallback.Stub callback;
    private boolean callbackRegistered;
    private ServiceConnection connection;

    public ServiceBoundContext(Context base) {
        super(base);
    }

    /** Null until the service is connected and after it is detached or disconnected. */
    public IShadowsocksService getBgService() {
        return bgService;
    }

    protected void onServiceConnected() {
    }

    protected void onServiceDisconnected() {
    }

    @Override
    public void binderDied() {
    }

    /** Registers the callback given to attachService with the bound service, once. */
    public void registerCallback() {
        if (bgService != null && callback != null && !callbackRegistered) {
            try {
                bgService.registerCallback(callback);
                callbackRegistered = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterCallback() {
        if (bgService != null && callback != null && callbackRegistered) {
            try {
                bgService.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbackRegistered = false;
    }

    /** Binds the service again with the callback given last, as after the binder died. */
    public void attachService() {
        attachService(callback);
    }

    /** Binds the service (when not bound yet); the callback is registered by registerCallback. */
    public void attachService(IShadowsocksServiceCallback.Stub callback) {
        this.callback = callback;
        if (bgService != null || connection != null) {
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = service;
                try {
                    service.linkToDeath(ServiceBoundContext.this, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                bgService = IShadowsocksService.Stub.asInterface(service);
                ServiceBoundContext.this.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The service is gone, so there is nothing left to unregister from.
                callbackRegistered = false;
                ServiceBoundContext.this.onServiceDisconnected();
                bgService = null;
                binder = null;
            }
        };
        bindService(new Intent(this, ShadowsocksVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unregisters the callback, unbinds the service and drops bgService. The callback is kept for a
     * later attachService().
     */
    public void detachService() {
        unregisterCallback();
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
        if (binder != null) {
            binder.unlinkToDeath(this, 0);
            binder = null;
        }
        bgService = null;
    }
}
