/*
 * Meal list response that carries current and default out_channel values next to the list.
 */
package com.ft.login.bean

class SetMealResponse : BaseDataResponse<List<VipSetItemData>>() {
  var out_channel = ""
  var default_out_channel = ""

}
