/*
 * Coupon list item that adds a selection flag, a background picked by state and a whole-number
 * display amount to CouponData.
 */
package com.ft.login.bean

import com.ft.login.R

class CouponListData : CouponData() {
  val source = 1
  val usable = 1
  val reduce_desc = ""
  val rule = ""
  val created_at = ""
  val updated_at = ""
  val icon_url = ""
  var user_id = 0
    private set

  var selected = false

  /**
   * Any state outside 1 to 4, including 0, gets the normal background.
   */
  fun getDefaultBackground(): Int {
    return when (state) {
      1 -> R.mipmap.bg_coupon_normal
      2 -> R.mipmap.bg_coupon_using
      3 -> R.mipmap.bg_coupon_used
      4 -> R.mipmap.bg_coupon_expired
      else -> R.mipmap.bg_coupon_normal
    }
  }

  fun getDisplayAmount(): String {
    // Integer division truncates, so an amount of 1999 gives "19".
    return (amount.toInt() / 100).toString()
  }

}
