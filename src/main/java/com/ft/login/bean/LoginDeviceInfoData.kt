/*
 * One login device record, exposing only its device name and whether its udid equals the udid from
 * UdidHelper.
 */
package com.ft.login.bean

import com.ft.login.utils.UdidHelper

class LoginDeviceInfoData {
  private val login_ip = ""
  private val udid = ""
  private val device_id = ""
  private val device_name = ""
  private val created_at = ""
  private val updated_at = ""

  fun getDisplayName(): String {
    return device_name
  }

  fun isCurrentDevice(): Boolean {
    return udid == UdidHelper.getUdid()
  }
}
