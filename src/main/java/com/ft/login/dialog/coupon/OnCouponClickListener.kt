/*
 * Gets coupon picks; null data means the selection was cleared.
 */
package com.ft.login.dialog.coupon

interface OnCouponClickListener<T> {
    fun onCouponItemClick(data: T?, position: Int, count: Int)
}
