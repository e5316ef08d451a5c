/*
 * Turns VPN connection-state callbacks into listener updates and, once the tunnel reports
 * connected, can probe test URLs through the local SOCKS proxy before it declares success. When
 * state 2 arrives on API level O or above, with testing enabled and a non-empty URL list,
 * onConnectStateChanged reports state 5 and calls tryConnect. tryConnect starts a one-second tick
 * counter on the handler and runs connectWebSite on a new thread. connectWebSite cycles through
 * the URLs until one answers or the counter reaches ten. onConnected then cancels the timer, stops
 * the VPN on failure, notifies the listener on the UI thread and reports the outcome for the
 * current profile.
 */
package com.ft.login.activity.helper

import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.Log
import com.ft.login.R
import com.ft.login.activity.MemberApi
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseJsonResponse
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.LogUtils
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.VpnPreference
import com.dorvanix.vpnconnection.ConnectListener
import com.dorvanix.vpnconnection.VpnConnectedManager
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.runOnUiThread

class ConnectHelper(val context: Context, val listener: OnConnectResult?): ConnectListener {

    private val TAG = "ConnectHelper"

    private val GOOGLE_WEB = "https://www.google.com"
    private val proxyHost = "127.0.0.1"
    private val proxyPort = 1080

    /**
     * Seconds elapsed since startTimer: the handler tick advances it, and the probe's failure
     * callback reads it to choose between retrying and giving up.
     */
    private var tryTime = 0
    /**
     * Count of probe attempts; connectWebSite takes it modulo the URL count to pick the next URL.
     */
    private var connectTime = 0

    /**
     * True from tryConnect until onConnected, so getState can report 5 instead of 2 while the
     * probe runs.
     */
    private var tryConnecting = false

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this helper must
     * be created on a looper thread such as the main thread.
     */
    private val handler = Handler()

    private val client by lazy {
        OkHttpClient.Builder()
            .callTimeout(3000, TimeUnit.MILLISECONDS)
            .readTimeout(3000, TimeUnit.MILLISECONDS)
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(proxyHost, proxyPort)))
            .build()
    }

    /**
     * Splits the configured string on '|', so "a|b" gives [a, b]; an empty setting gives an empty
     * list, which skips the probe.
     */
    private fun getTestConnectionUrls(): List<String> {
        val urls = ConfigsHelper.getFqTestUrl()
        return if (urls.isEmpty()) {
            ArrayList()
        } else {
            urls.split("|")
        }
    }

    fun tryConnect(urls: List<String>) {
        // The counters are reset before the worker starts, so the first failure never sees a stale
        // tryTime.
        startTimer()
        tryConnecting = true

        object : Thread(){

            override fun run() {
                connectWebSite(urls)
            }
        }.start()
    }

    /**
     * Ticks every 1000 ms and reposts only while tryTime < 11, so it stops after the eleventh
     * tick, at about 11 s.
     */
    fun startTimer() {
        tryTime = 0
        connectTime = 0
        handler.postDelayed(object : Runnable {
            override fun run() {
                tryTime++

                if (tryTime < 11) {
                    handler.postDelayed(this, 1000)
                }
            }
        }, 1000)
    }

    private fun connectWebSite(testConnectionUrl: List<String>) {
        connectTime++
        val index = connectTime % testConnectionUrl.size //轮询调用
        val testConnectionUrlItem = testConnectionUrl[index]
        Log.e("cc_test", "connectWebSite: connect web site: $testConnectionUrlItem")
        val request = Request.Builder()
            .url(testConnectionUrlItem)
            .build()

        client.newCall(request)
            .enqueue(object : Callback {
                // Retries at once with the next URL from OkHttp's callback thread; after about 10
                // s, when tryTime reaches 10, it reports failure instead.
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "onFailure: ${e.message}")
                    if (tryTime < 10) {
                        connectWebSite(testConnectionUrl)
                    } else {
                        onConnected(false)
                    }
                }

                // Any HTTP response counts as success, whatever its status; closing it releases
                // the connection.
                override fun onResponse(call: Call, response: Response) {
                    Log.e(TAG, "onResponse: ${response.body()}")
                    response.close()
                    onConnected(true)
                }
            })

    }

    private fun onConnected(isSuccess : Boolean){
        tryConnecting = false
        // Passing null clears every pending post, which stops the tick timer.
        handler.removeCallbacksAndMessages(null)
        context.runOnUiThread {

            if(!isSuccess){
                // A failed probe tears down the running VPN before the failure message is shown.
                val vpnConnectedManager = VpnConnectedManager.getInstance()
                if(vpnConnectedManager.isRunning){
                    VpnConnectedManager.getInstance().stop()
                }
            }

            if(isSuccess){
                listener?.onConnectionStateChanged(2)

            }else{
                listener?.onConnectionFailed(context.getString(R.string.vpn_connect_test_error))
            }
        }

        // Reports 1 or 0 for the current profile's server; all outcomes of the report are ignored.
        val current = NodeManager.currentProfile()
        current?.run {
            ApiProxy.reportConnectionState(context, server_id ,if(isSuccess) 1 else 0 , object : ApiProxy.RequestListener<BaseJsonResponse> {
                override fun onSuccess(resp: BaseJsonResponse) {

                }

                override fun onFailed(code: Int, message: String) {

                }

                override fun onLoginRequired() {

                }
            })
        }
    }

    // states: 1 connecting, 2 connected, 3 stopping, 4 stopped, 5 checking web access
    override fun onConnectStateChanged(state: Int) {
        // States 1 and 3 pass straight through; state 4 arrives through onConnectStopped, and
        // other values are ignored here.
        when (state) {
            1, 3 -> {
                listener?.onConnectionStateChanged(state)
                LogUtil.e("vpn connect: $state")
            }

            2 -> {
                val sites = getTestConnectionUrls()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if(VpnPreference.getDoTest() && sites.isNotEmpty()){
                        listener?.onConnectionStateChanged(5)
                        tryConnect(sites)
                    }else{
                        listener?.onConnectionStateChanged(2)
                    }
                }else{
                    // Below API level O there is no probe, and connected is reported at once.
                    listener?.onConnectionStateChanged(2)
                }
                MemberApi.extend_log(context, 18, "vpn连接成功")
                LogUtils.loge("开始连接VPN" + StringUtils.getDateString(Date()))

            }
        }
    }

    override fun onConnectStopped(msg: String?) {
        listener?.onConnectionStateChanged(4)
        MemberApi.extend_log(context, 8, "断开vpn")
        LogUtils.loge("断开VPN" + StringUtils.getDateString(Date()))

        // A null message still yields state 4, but onChannelStopped is skipped.
        if (msg != null) {
            listener?.onChannelStopped(msg)
        }

    }

    override fun initSuccess() {
        listener?.onChannelConnected()
    }

    /**
     * Combines the manager's state with tryConnecting, so connected-but-probing reads as 5.
     */
    fun getState() : Int{
        val state = VpnConnectedManager.getInstance().connectionState
        if(state == 2 && tryConnecting){
            return 5
        }
        return state
    }

    interface OnConnectResult{

        fun onChannelConnected()

        fun onConnectionStateChanged(state : Int)

        fun onConnectionFailed(message : String?)

        fun onChannelStopped(message : String)
    }
}
