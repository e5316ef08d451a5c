/*
 * Contract for a connection backend that is initialised, connected, stopped and reported through
 * one ConnectListener.
 */
package com.dorvanix.vpnconnection

interface IVpnConnectProtocol {
    fun setConnectListener(connectListener: ConnectListener?)

    fun initProtocol()

    fun destroyProtocol()

    fun inited(): Boolean

    fun startConnect()

    fun stopConnect()

    fun reconnect()

    fun getConnectionState(): Int
}
