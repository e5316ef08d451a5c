package com.dorvanix.vpnconnection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.ft.login.bean.ServerInfoData
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.Encryptor

class VpnConnectProtocolV2ray:IVpnConnectProtocol{

    private var mMsgReceive: ReceiveMessageHandler? = null

    val mContext: Context
    private var connectListener: ConnectListener?=null
    constructor(mContext: Context) : super() {
        this.mContext = mContext
    }



    override fun setConnectListener(connectListener: ConnectListener?) {
        this.connectListener=connectListener
    }

    override fun initProtocol() {
        // Repeat calls do nothing once the receiver exists, so initSuccess fires at most once.
        // It is posted, as a bound service would answer, so the listener set after init gets it.
        if (mMsgReceive == null) {
            mMsgReceive = ReceiveMessageHandler()
            serviceConnected = true
            Handler(Looper.getMainLooper()).post {
                if (connectListener != null) {
                    connectListener?.initSuccess()
                }
            }
        }
    }

    override fun destroyProtocol(){
        if (mMsgReceive != null) {
            // Nothing registers the receiver, so there is none to unregister.
            try {
                mContext.unregisterReceiver(mMsgReceive)
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    /**
     * True once initProtocol has run.
     */
    override fun inited(): Boolean = serviceConnected

    private var serviceStarted=false
    private var serviceConnected=false

    /**
     * Always reports 4, whatever startConnect has done.
     */
    override fun getConnectionState(): Int = 4

    override fun startConnect() {
        val serverConfig=ServerInfoData()
        // Reports state 1 before reading the server config.
        connectListener?.onConnectStateChanged(1)
        val userSecurity = Encryptor.decrypt(Constants.aeskey, Constants.aesiv, serverConfig.getUser_security())
        // the result of this check is not used
        TextUtils.isEmpty(userSecurity)
    }

    override fun stopConnect() {
    }

    override fun reconnect() {

    }

    private class ReceiveMessageHandler:BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // A missing "key" extra reads as 0.
            val key=intent.getIntExtra("key",0)
            Log.e("cc_test","v2ray state: "+key)
        }

    }
}
