package com.ft.login.bean

/**
 * The user's coupons; default_coupon_id names the coupon the server picks for the chosen package
 * (0 when none).
 */
class CouponResponse : BaseDataResponse<List<CouponListData>>() {
  var default_coupon_id: Int = 0
}
