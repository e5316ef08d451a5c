/*
 * Holds a nullable node info object and two strings that default to empty.
 */
package com.ft.login.bean

class ConnectNodeResponse {
    var node_info: ServerInfoData? = null
    var try_begin_at: String = ""
    var expired_at: String = ""
}
