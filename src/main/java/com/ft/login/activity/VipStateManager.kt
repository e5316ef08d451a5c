/*
 * Finds the free-time layout and text, the recharge-tip layout and text, and the recharge button
 * inside the given view once, at construction, and keeps them for later VIP state updates.
 */
package com.ft.login.activity

import android.view.View
import android.widget.TextView
import com.ft.login.R

class VipStateManager(val displayView: View) {
    private val freeTimeLayout = displayView.findViewById<View>(R.id.free_time_layout)
    private val freeTimeTV = displayView.findViewById<TextView>(R.id.time_tv)
    private val rechargeTipLayout = displayView.findViewById<View>(R.id.recharge_tip_layout)
    private val rechargeTipTV = displayView.findViewById<TextView>(R.id.tv_recharge_tip)
    private val rechargeBtn = displayView.findViewById<TextView>(R.id.btn_recharge)

    fun setState(isVip: Boolean, leftTime: Long) {
    }
}
