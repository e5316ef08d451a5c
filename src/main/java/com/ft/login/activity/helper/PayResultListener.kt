/*
 * Callbacks PayHelper implements and passes to GooglePayHelper for ordering, results and ending
 * progress.
 */
package com.ft.login.activity.helper

import com.ft.login.bean.VipSetItemData

interface PayResultListener {
    fun createOrder(data: VipSetItemData, payWay: String, price: String, couponId: Int?)

    fun endOrderCreate()

    fun loginExpired()

    fun showResultsDialog(type: Int, message: String, payWay: String)
}
