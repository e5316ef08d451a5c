/*
 * Serializable refresh result that exposes a replacement server node only in state 2, plus the jam
 * flag.
 */
package com.ft.login.bean

import java.io.Serializable

class RefreshNodeData : Serializable {
  private var id = 0
  private var state = 0 // 为2时才返回替代节点
  private var replace_server_id = 0
  private var jam_flag = 0
  private var replace_server_node: ServerInfoData? = null

  fun getReplace(): ServerInfoData? {
    // Any other state returns null even when a node is present.
    return if (state != 2) null else replace_server_node
  }

  fun getJamFlag(): Int {
    return jam_flag
  }
}
