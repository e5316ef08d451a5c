/*
 * Header of the user center: it shows the account name, the email or a prompt to bind one, the
 * membership or trial expiry status, and three buttons whose clicks go to an OnClickItemListener.
 * setExpiredTime decides whether the expired text or the valid-period block is shown, what the
 * recharge button says, and whether the VIP logo appears. onClick later reads that button label to
 * choose between recharge and renew.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.utils.DateUtil
import com.github.shadowsocks.utils.LogUtil

class UserCenterViewHeaderHolder(view: View): RecyclerView.ViewHolder(view),View.OnClickListener {

    private val nameTV = view.findViewById<TextView>(R.id.tv_account_name)
    private val emailTV = view.findViewById<TextView>(R.id.tv_email)
    private val isVipLogoV = view.findViewById<View>(R.id.is_vip_logo)
    private val expiredSoonV = view.findViewById<View>(R.id.tv_expired_tip)
    private val expiredTextTV = view.findViewById<TextView>(R.id.tv_state_expired)
    private val validPeriodV = view.findViewById<View>(R.id.layout_valid_period)
    private val expiredTimeTitleTV = view.findViewById<TextView>(R.id.tv_expired_time_title)
    private val expiredTimeTV = view.findViewById<TextView>(R.id.tv_expired_time)
    private val bindEmailBtn = view.findViewById<TextView>(R.id.btn_bind_email)
    private val switchAccountBtn = view.findViewById<TextView>(R.id.btn_switch_account)
    private val rechargeBtn = view.findViewById<TextView>(R.id.btn_recharge)

    private var mListener: OnClickItemListener? = null

    init {
        bindEmailBtn.setOnClickListener(this)
        switchAccountBtn.setOnClickListener(this)
        rechargeBtn.setOnClickListener(this)
    }

    fun setListener(listener: OnClickItemListener) {
        mListener = listener
    }

    /**
     * The localized title is placed in front of the account name.
     */
    fun setName(accountName: String) {
        nameTV.text = nameTV.context.getString(
            R.string.account_number_title
        ) + accountName
    }

    /**
     * A null or empty email shows the bind tip together with the bind button. Otherwise the button
     * is hidden.
     */
    fun setEmail(email: String?) {
        if (email.isNullOrEmpty()) {
            emailTV.setText(R.string.bind_email_tip)
            bindEmailBtn.visibility = View.VISIBLE
        } else {
            emailTV.text = emailTV.context.getString(R.string.bind_email_title) + email
            bindEmailBtn.visibility = View.GONE
        }
    }

    /**
     * A positive VIP time takes priority over the trial time. isVip only means a VIP expiry
     * exists, while vipActive also needs it to be unexpired.
     */
    fun setExpiredTime(vipExpiredTime: Long, trialExpiredTime: Long) {
        val isVip = vipExpiredTime > 0
        var vipActive = false
        val expiredTime = if(vipExpiredTime > 0) vipExpiredTime else trialExpiredTime
        val date = DateUtil.getDate(expiredTime)
        val day = DateUtil.getLeftDays(expiredTime)
        LogUtil.e("hcl", "vipExpiredTime==" + vipExpiredTime+"trialExpiredTime=="+trialExpiredTime)
        // With neither a VIP time nor a trial time, the to_be_vip text is shown in white and the
        // recharge button label is left unchanged.
        if(vipExpiredTime <= 0 && trialExpiredTime <= 0){ //没有vip和试用期
            expiredTextTV.visibility = View.VISIBLE
            validPeriodV.visibility = View.GONE
            expiredTextTV.setText(R.string.to_be_vip)
            expiredTimeTV.textSize = 16F
            expiredTextTV.setTextColor(expiredTextTV.context.resources.getColor(R.color.white))
        } else{
            // A negative day count means the time has already expired. VIP users see vip_expired
            // and trial users see please_recharge, both in gold.
            if(day < 0){
                expiredTextTV.visibility = View.VISIBLE
                validPeriodV.visibility = View.GONE
                val textRes = if(isVip) R.string.vip_expired else R.string.please_recharge
                expiredTextTV.setText(textRes)
                expiredTimeTV.textSize = 15F
                expiredTextTV.setTextColor(expiredTextTV.context.resources.getColor(R.color.text_gold))
            }else{
                expiredTextTV.visibility = View.GONE
                validPeriodV.visibility = View.VISIBLE
                if(isVip){
                    vipActive = true
                    expiredTimeTitleTV.setText(R.string.vip_expired_time)
                }else{
                    expiredTimeTitleTV.setText(R.string.trial_expired_time)
                }
                expiredTimeTV.text = date
                // The expiring-soon tip shows when fewer than 7 days remain. For example, 3 days
                // shows it and 7 days hides it.
                expiredSoonV.visibility = if(day < 7) View.VISIBLE else View.GONE
            }
            // VIP users get the recharge label and trial users get recharge_now. onClick uses this
            // label to pick the callback.
            if(isVip){
                rechargeBtn.setText(R.string.recharge)
                rechargeBtn.tag = 0
            }else{
                rechargeBtn.setText(R.string.recharge_now)
                rechargeBtn.tag = 1
            }
        }
        // The logo shows only for a VIP whose time has not run out. Every other case hides it.
        setIsVip(vipActive)
    }

    fun setIsVip(isVip: Boolean) {
        isVipLogoV.visibility = if (isVip) View.VISIBLE else View.GONE
    }

    /**
     * Clicks are routed by view id.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_switch_account -> {
                mListener?.onClickSwitchAccount()
            }
            R.id.btn_bind_email -> {
                mListener?.onClickBindEmail()
            }
            R.id.btn_recharge -> {
                LogUtil.e("hcl", "v.tag==" + v!!.tag)
                // The recharge button's own text decides the callback: recharge_now leads to
                // onClickRecharge and any other label leads to onClickRenew. The tag is only
                // logged.
                if (v.context.resources.getString(R.string.recharge_now)
                              == rechargeBtn.text.toString()
                ) {
                    mListener?.onClickRecharge()
                } else {
                    mListener?.onClickRenew()
                }
            }
        }
    }

    interface OnClickItemListener {
        fun onClickSwitchAccount()
        fun onClickBindEmail()
        fun onClickRecharge()
        fun onClickRenew()
    }
}
