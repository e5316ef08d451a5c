/*
 * Order-creation response carrying listid, payment URL, pay type, channel and amount strings.
 */
package com.ft.login.bean

class CreateOrderResponse : BaseJsonResponse() {
  var listid = ""
  var pay_url = ""
  var pay_type = ""
  var out_channel = ""
  var pay_amt = ""
}
