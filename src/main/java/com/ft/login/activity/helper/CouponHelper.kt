/*
 * Decides when to fetch claimable coupons for the logged-in user and shows them in a dialog,
 * keeping a per-user starting coupon id in shared preferences. checkReceiveCoupon takes the larger
 * of the stored id and the configured gift start id. If that value changed, it fetches at once;
 * otherwise it fetches at most once a minute. updateReceiveCoupon passes a non-empty result to the
 * dialog and saves the positive index the dialog returns, so later checks start from there.
 */
package com.ft.login.activity.helper

import android.content.Context
import com.ft.login.api.ApiProxy
import com.ft.login.bean.CouponResponse
import com.ft.login.dialog.coupon.ReceiveCouponDialog
import com.github.shadowsocks.utils.SharedPreferencesUtils

class CouponHelper(val context: Context, listener: ReceiveCouponDialog.OnClickListener) {

    private var lastCheckCoupon = 0L
    /**
     * Built on first access, so calling dismissDialog before any fetch also creates the dialog.
     */
    private val mReceiveCouponDialog by lazy { ReceiveCouponDialog(context).apply {
        setListener(listener)
    } }

    /**
     * The key includes the user id, so each account keeps its own starting id; this field is read
     * once at construction.
     */
    private var startIndex = SharedPreferencesUtils.getInstance().getPreferenceValue(getCouponKey(), -1)

    private fun getCouponKey(): String{
        return "couponId_" + ApiProxy.userId
    }

    private fun saveStartIndex(index : Int){
        startIndex = index
        SharedPreferencesUtils.getInstance().setPreferenceValue(getCouponKey(), index)
    }

    fun checkReceiveCoupon() {
        // A negative user id means no one is logged in, so nothing is checked.
        if(ApiProxy.userId < 0){
            return
        }
        val startIndex = SharedPreferencesUtils.getInstance().getPreferenceValue(getCouponKey(), -1)
        // With a stored 40 and a configured 55, the fetch starts at 55; with no config, the stored
        // value wins.
        val index = Math.max(startIndex, ConfigsHelper.config?.gift_start_coupon_id?.toInt() ?: -1)
        val now = System.currentTimeMillis()
        // An unchanged index is throttled to one fetch per 60 s; a changed one fetches
        // immediately.
        if (index == this.startIndex) {
            if (now - lastCheckCoupon > 60 * 1000) {//上次检查优惠券1分钟后可以再次尝试领取
                lastCheckCoupon = now
                updateReceiveCoupon()
            }
        } else {
            lastCheckCoupon = now
            this.startIndex = index
            updateReceiveCoupon()
        }
    }

    fun dismissDialog(){
        if(mReceiveCouponDialog.isShowing){
            mReceiveCouponDialog.dismiss()
        }
    }

    private fun updateReceiveCoupon() {
        ApiProxy.getCoupon(context, 3, this.startIndex.toString(), null, object : ApiProxy.RequestListener<CouponResponse> {
            override fun onSuccess(resp: CouponResponse) {
                resp.data?.run {
                    if(isNotEmpty()){
                        val index = mReceiveCouponDialog.setCouponList(this)
                        // Only a positive index from the dialog is saved, but the dialog is shown
                        // for any non-empty list.
                        if(index > 0){
                            startIndex = index
                            saveStartIndex(startIndex)
                        }
                        mReceiveCouponDialog.show()
                    }
                }
            }

            // Failures are ignored, and lastCheckCoupon is already set, so the next attempt waits
            // a minute unless the index changes.
            override fun onFailed(code: Int, message: String) {

            }

            override fun onLoginRequired() {

            }
        })
    }
}
