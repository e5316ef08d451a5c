/*
 * Keeps VPN settings in a DPreference store that uses the app's default preferences file name.
 * Each setting has its own key, a typed getter with a fixed default, and a matching setter.
 */
package com.github.shadowsocks.utils

import com.github.shadowsocks.ShadowsocksApplication
import me.dozen.dpreference.DPreference

object VpnPreference {
    var defaultDPreference = DPreference(ShadowsocksApplication.getContext(), ShadowsocksApplication.getContext().packageName + "_preferences")

    fun getAlreadyHandle(): Boolean {
        return defaultDPreference.getPrefBoolean("already_handle", false)
    }

    fun setAlreadyHandle(alreadyHandle: Boolean) {
        defaultDPreference.setPrefBoolean("already_handle", alreadyHandle)
    }

    /**
     * The routing mode is kept as a string: "3" means smart and "0" means all. An unset value
     * reads as "3", so smart is the default.
     */
    val isPreferSmartRoutingMode: Boolean
        get() = preferRoutingMode == "3"


    val preferRoutingMode: String
        get() = defaultDPreference.getPrefString("pref_routing_mode", "3")

    /**
     * Turns the stored mode into a route name. "3" gives "gfwlist", and any other value, including
     * "0", gives "all".
     */
    val routingMode: String
        get() {
            return if (preferRoutingMode == "3") {
                "gfwlist"
            } else {
                "all"
            }
        }

    fun setPreferSmartRoutingMode() {
        defaultDPreference.setPrefString("pref_routing_mode", "3")
    }

    fun setPreferAllRoutingMode() {
        defaultDPreference.setPrefString("pref_routing_mode", "0")
    }

    /**
     * The boolean is stored as an int, 1 or 0. getAutoConnect reads any nonzero value as true, and
     * an unset value as false.
     */
    fun setAutoConnect(autoConnect: Boolean) {
        setAutoConnect(if (autoConnect) 1 else 0)
    }

    fun setAutoConnect(autoConnect: Int) {
        defaultDPreference.setPrefInt("isAutoConnect", autoConnect)
    }

    fun getAutoConnect(): Boolean {
        return defaultDPreference.getPrefInt("isAutoConnect", 0) != 0
    }

    fun setDoTest(doTest: Boolean) {
        defaultDPreference.setPrefBoolean("doConnectTest", doTest)
    }

    fun getDoTest(): Boolean {
        // Defaults to true, so the connection test runs unless it has been turned off.
        return defaultDPreference.getPrefBoolean("doConnectTest", true)
    }

    fun setAppProxySet(stringSet: Set<String>?) {
        // A null set is stored as an empty set, so the getter never returns null.
        defaultDPreference.setPrefStringSet("pref_per_app_proxy_set", stringSet ?: emptySet())
    }

    fun getAppProxySet(): Set<String> {
        return defaultDPreference.getPrefStringSet("pref_per_app_proxy_set", emptySet())
    }

    /**
     * Returns -1 when no server id has been stored.
     */
    fun getConnectedServerId() =
            defaultDPreference.getPrefInt("CONNECTED_SERVER_ID", -1)

    fun setConnectedServerId(id: Int) {
        defaultDPreference.setPrefInt("CONNECTED_SERVER_ID", id)
    }
}
