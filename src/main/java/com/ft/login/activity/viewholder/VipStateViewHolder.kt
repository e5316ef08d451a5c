/*
 * Shows the user's VIP or trial status from ApiProxy: either the remaining trial time, or a tip
 * with a recharge or renewal button. updateVipState reads both expiry values and sets the
 * visibility of both layouts in every case, showing at most one. Calling it again after the
 * account changes gives a consistent result.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.ft.login.R
import com.ft.login.api.ApiProxy
import com.ft.login.utils.DateUtil

/**
 *  vip状态
 */
class VipStateViewHolder : BaseViewHolder {


    //免费时长布局
    private val freeTimeLayout: LinearLayout
    private val timeTv: TextView

    //vip 已到期提示布局
    private val rechargeTipLayout: LinearLayout
    private val rechargeTipTv: TextView //vip 提示信息
    private val rechargeBtn: TextView    //vip  充值/续费

    constructor(view: View) : super(view) {
        freeTimeLayout = view.findViewById(R.id.free_time_layout)
        timeTv = view.findViewById(R.id.time_tv)

        rechargeTipLayout = view.findViewById(R.id.recharge_tip_layout)
        rechargeTipTv = view.findViewById(R.id.tv_recharge_tip)
        rechargeBtn = view.findViewById(R.id.btn_recharge)
    }


    /**
     * 更新vip状态
     */
    fun updateVipState() {
        val vipExpire = ApiProxy.vipExpiredAt
        val freeExpire = ApiProxy.trialExpiredAt
        if (!ApiProxy.isVip()) {    //普通用户

            if (!DateUtil.isExpired(freeExpire)) {  //未到期的试用vip
                rechargeTipLayout.visibility = View.GONE

                freeTimeLayout.visibility = View.VISIBLE
                timeTv.text = DateUtil.getDate(freeExpire)  //过期时间字符串

            } else { // 试用vip已过期

                // This is checked before the freeExpire case, so anyone with a past VIP expiry
                // gets the renewal tip even with no trial record.
                if (vipExpire > 0) { //vip到期
                    rechargeTipLayout.visibility = View.VISIBLE

                    freeTimeLayout.visibility = View.GONE
                    rechargeTipTv.setText(R.string.vip_expired)
                    rechargeBtn.setText(R.string.renewal)

                } else if (freeExpire == 0L) { //新注册用户,未充值过vip
                    freeTimeLayout.visibility = View.GONE
                    rechargeTipLayout.visibility = View.GONE
                } else {    //试用vip到期,请充值
                    rechargeTipLayout.visibility = View.VISIBLE

                    freeTimeLayout.visibility = View.GONE
                    rechargeTipTv.setText(R.string.please_recharge)
                    rechargeBtn.setText(R.string.prepaid_phone)
                }
            }

        } else {    //vip用户
            freeTimeLayout.visibility = View.GONE

            val day = DateUtil.getLeftDays(vipExpire)
            // The tip appears only in the last week. For example, 7 days left hides it and 6 shows
            // it.
            if (day >= 7) {
                //大于等于7天，不显示
                rechargeTipLayout.visibility = View.GONE
            } else {
                rechargeTipLayout.visibility = View.VISIBLE

                // Zero days uses the fixed soon-to-expire text. Other counts are put into
                // vip_expired_in_days, so 3 gives the three-day message.
                if (day == 0) {
                    rechargeTipTv.setText(R.string.vip_expire_soon)
                } else {
                    rechargeTipTv.text = String.format(getString(R.string.vip_expired_in_days), day)
                }

                rechargeBtn.setText(R.string.renewal)
            }
        }
    }


}
