/*
 * Adapts a Shadowsocks background service, reached through ServiceBoundContext, to
 * IVpnConnectProtocol and forwards its events to a single ConnectListener. initProtocol binds to
 * the service. When the connection arrives, this object is registered as the service callback and
 * the listener gets initSuccess. After that, startConnect, stopConnect and reconnect call use on
 * the bound service. The service reports state through stateChanged, which is re-posted to the
 * handler thread before the listener is called. destroyProtocol detaches and drops the listener,
 * so later events reach no one.
 */
package com.dorvanix.vpnconnection

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.ServiceBoundContext
import com.github.shadowsocks.ShadowsocksApplication
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.VpnPreference

class VpnConnectProtocolSSR : IShadowsocksServiceCallback.Stub, IVpnConnectProtocol {

    private var connectListener:ConnectListener?=null
    @Volatile
    var mServiceBoundContext:ServiceBoundContext?=null
    private var serviceConnected=false
    /**
     * Handler() binds to the Looper of the thread that builds this object, so every posted
     * runnable runs there; building it on a thread without a Looper fails.
     */
    private var handler=Handler()
    val mContext:Context

    constructor(mContext: Context) : super() {
        this.mContext = mContext
    }

    private fun setConnectionState(state:Int){
        connectListener?.onConnectStateChanged(state)
    }

    override fun setConnectListener(connectListener: ConnectListener?) {
        this.connectListener = connectListener
    }

    override fun initProtocol() {
        mServiceBoundContext=object:ServiceBoundContext(mContext){
                override fun onServiceConnected() {
                    // Registering before initSuccess puts the callback in place before the owner,
                    // told it may proceed, starts a connection.
                    mServiceBoundContext?.registerCallback()
                    serviceConnected=true
                    LogUtil.e("cc_test","vpn connect: onServiceConnected")
                    connectListener?.initSuccess()
                }

                override fun onServiceDisconnected() {
                    LogUtil.e("cc_test","vpn connect: onServiceDisconnected")
                    connectListener?.onConnectStopped(null)
                }

                // When the service binder dies, the binding is torn down, the application's crash
                // recovery runs and the service is attached again.
                override fun binderDied() {
                    detachService()
                    ShadowsocksApplication.app.crashRecovery()
                    attachService()
                }
            }
        // inited stays false until onServiceConnected runs, not when this call returns.
        mServiceBoundContext?.attachService(this)
    }

    override fun destroyProtocol() {
        mServiceBoundContext?.detachService()
        connectListener=null
    }

    override fun inited(): Boolean = serviceConnected

    override fun startConnect() {
        try {
            // With no bound context, or a null bgService, nothing is sent and the listener hears
            // nothing.
            if(mServiceBoundContext!=null) {
                 val currentServerId=VpnPreference.getConnectedServerId()
                LogUtil.e("cc_test","startConnect server id: "+currentServerId)
                mServiceBoundContext?.bgService?.use(currentServerId)
            }
        }catch (e:Exception){
            e.printStackTrace()
            // the connect failed: the owner sees the tunnel stopped, with the error
            connectListener?.onConnectStopped(e.message)
        }
    }

    override fun stopConnect() {
        // Passes -1 where startConnect passes the stored server id; a null bgService skips it
        // silently.
        mServiceBoundContext?.bgService?.use(-1)
    }

    override fun reconnect() {
        stopConnect()
        // The restart runs 2000 ms later on the handler thread and reads the stored server id
        // again then.
        handler.postDelayed(object :Runnable{
            override fun run() {
                startConnect()
            }
        },2000)
    }

    override fun getConnectionState(): Int {
        // Returns 4 when no service is bound, the same value stateChanged routes to
        // onConnectStopped.
        return mServiceBoundContext?.bgService?.getState() ?: 4
    }

    override fun stateChanged(state: Int, profileName: String?, message: String?) {
        LogUtil.e("cc_test", "connect state: "+state+" " + profileName + "  is main thread "+(Looper.myLooper()==Looper.getMainLooper())+", message:"+message)
        // Whatever thread delivers the callback, the listener is called on the handler thread:
        // state 4 goes to onConnectStopped with the service message, any other state to
        // onConnectStateChanged.
        handler.post(object : Runnable {
            override fun run() {
                if(state!=4) {
                    setConnectionState(state)
                }else{
                    connectListener?.onConnectStopped(message)
                }
            }
        })
    }

    override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
    }
}
