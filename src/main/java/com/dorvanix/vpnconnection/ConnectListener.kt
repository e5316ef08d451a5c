/*
 * Callbacks through which a connection protocol reports readiness, stops and state changes.
 */
package com.dorvanix.vpnconnection

interface ConnectListener {
    fun initSuccess()

    fun onConnectStopped(msg: String?)

    fun onConnectStateChanged(state: Int)
}
