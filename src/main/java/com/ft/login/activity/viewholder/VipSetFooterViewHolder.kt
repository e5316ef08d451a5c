/*
 * Footer of the package list that shows the coupon entry and builds one radio button per payment
 * channel. updatePayWay parses the channel string into channelList, picks the first selection,
 * reports it, then creates the buttons and only afterwards attaches the group listener. Later user
 * choices come back through PayWayListener. selectType is shared by setup and the change listener,
 * so only real changes are reported.
 */
package com.ft.login.activity.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.bean.PayWayData

/**
 * 套餐列表Footer布局：优惠券和支付方式
 */
class VipSetFooterViewHolder : RecyclerView.ViewHolder, View.OnClickListener {

    //优惠券布局
    private val couponLayout: View
    private val mCouponTextView: TextView

    private val radioGroup: RadioGroup
    private val channelList = mutableListOf<PayWayData>()

    private var mListener: PayWayListener? = null
    private var selectType = ""

    constructor(view: View) : super(view) {
        couponLayout = view.findViewById(R.id.btn_coupon)
        mCouponTextView = view.findViewById(R.id.tv_coupon_state)
        radioGroup = view.findViewById(R.id.radio_group)
        couponLayout.setOnClickListener(this)
    }


    fun setListener(listener: PayWayListener?) {
        mListener = listener
    }

    interface PayWayListener {

        fun onCouponLayoutClick()

        /**
         * 当前选中的支付方式改变
         */
        fun onSelectedPayWayChanged(payWay: String)

    }

    fun updatePayWay(outChannel: String, defaultChannel: String) {
        // Setup runs only while no channel is selected, so binding the same data again does not
        // rebuild the buttons.
        if (outChannel.isNotEmpty() && selectType.isEmpty()) {
            val types = outChannel.split("|")
            if (types.isEmpty()) return
            types.forEach {
                // Channel names with no matching PayWayData are skipped.
                val data = PayWayData.getDataByType(it)
                if (data != null) {
                    channelList.add(data)
                }
            }

            //如果默认支付方式在可用支付方式中，则使用默认支付方式
            val defaultPayWay = if (defaultChannel.isNotEmpty() && outChannel.contains(defaultChannel)) {
                defaultChannel
            } else {
                if (channelList.isNotEmpty()) {
                    channelList[0].type
                } else {
                    ""
                }
            }

            // The default is matched against the whole outChannel string with contains, not
            // against channelList. For "a|b" with default "b" the selection is "b"; otherwise it
            // is the first parsed channel, or empty if none parsed.
            selectType = defaultPayWay
            // The listener hears the first selection before any button exists.
            mListener?.onSelectedPayWayChanged(selectType)
            onCreateRadioButtons()
            // The listener is attached after the buttons, so checking the default button during
            // creation does not report it a second time.
            initRadioGroupListener()
        }
    }

    private fun onCreateRadioButtons() {
        channelList.forEach {
            val button = LayoutInflater.from(itemView.context).inflate(R.layout.radio_button_pay_way, radioGroup, false) as RadioButton
            button.text = button.context.getString(it.nameId)
            button.setCompoundDrawablesWithIntrinsicBounds(it.icon, 0, R.drawable.selector_pay_way_checkbox, 0)
            // The icon resource also serves as the view id that RadioGroup passes as checkedId,
            // and the tag holds the PayWayData that the change listener reads back.
            button.id = it.icon
            button.tag = it
            if (selectType == it.type) {
                button.isChecked = true
            }
            radioGroup.addView(button)
        }
    }

    private fun initRadioGroupListener() {
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val childCheck = group.findViewById<RadioButton>(checkedId)
            val data = childCheck.tag as PayWayData
            val type = data.type
            // Only a different type is reported.
            if (type != selectType) {
                selectType = type
                mListener?.onSelectedPayWayChanged(selectType)
            }

        }
    }

    fun clearCouponState() {
        mCouponTextView.text = ""
    }

    /**
     * 更新可用优惠券数量
     */
    fun updateCouponCount(count: Int) {
        if (count > 0) {
            mCouponTextView.setTextColor(itemView.resources.getColor(R.color.text_gold))
            val zhang = itemView.resources.getString(R.string.zhang)
            // The count comes first; for example, 3 gives "3" followed by the zhang and coupon
            // strings.
            val text = count.toString() + zhang + itemView.resources.getString(R.string.coupon)
            mCouponTextView.text = text
        } else {
            mCouponTextView.setTextColor(itemView.resources.getColor(R.color.text_light_gray))
            mCouponTextView.setText(R.string.no_available_coupon)
        }
    }

    fun updateCouponDiscount(amount: Float) {
        mCouponTextView.setTextColor(itemView.resources.getColor(R.color.text_gold))
        // An amount of 12.5 shows as "- ¥ 12.50".
        mCouponTextView.text = String.format("- ¥ %.2f", amount)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_coupon -> mListener?.onCouponLayoutClick()
        }

    }

}
