/*
 * Order record with read-only id and pay_amt, a mutable state, and text derived from pay_amt.
 */
package com.ft.login.bean

class OrderData {
  var id = 0
    private set
  val listid = ""
  val out_channel = ""
  val pay_type = ""
  val pay_url = ""
  val set_meal_name = ""
  val coupon_desc = ""
  var pay_amt = 0
    private set
  var state = 0
  val created_at = ""
  val updated_at = ""

  val displayAmount: String
    get() {
      // Integer division truncates, so 1999 gives "19" and 50 gives "0".
      return (pay_amt / 100).toString()
    }
}
