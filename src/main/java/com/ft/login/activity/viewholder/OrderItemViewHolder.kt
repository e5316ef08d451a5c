/*
 * Binds one order row: its name, an optional coupon description, the price, the creation time, a
 * tag for its payment state, and which action buttons are visible. Button clicks go to the
 * listener given by setListener. The click lambdas read mListener when clicked, so the listener
 * can also be set after setData.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.bean.OrderData

class OrderItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val nameTV = view.findViewById<TextView>(R.id.tv_order_name)
    private val descriptionTV = view.findViewById<TextView>(R.id.tv_description)
    private val priceTV = view.findViewById<TextView>(R.id.tv_price)
    private val createTimeTV = view.findViewById<TextView>(R.id.tv_create_time)
    private var typeTagIV = view.findViewById<ImageView>(R.id.iv_type_tag)

    private val topGap = view.findViewById<View>(R.id.v_top_gap)
    private val cancelBtn = view.findViewById<View>(R.id.btn_cancel)
    private val payBtn = view.findViewById<View>(R.id.btn_pay)
    private val buyMoreBtn = view.findViewById<View>(R.id.btn_buy_more)

    private var mListener: OnOrderClickListener? = null

    fun setListener(clickLister: OnOrderClickListener?) {
        mListener = clickLister
    }

    /**
     * The top gap shows only for the first row. With null data the method returns once the gap is
     * set, and all other views keep their earlier values.
     */
    fun setData(data: OrderData?, position: Int) {
        if (position == 0) {
            topGap.visibility = View.VISIBLE
        } else {
            topGap.visibility = View.GONE
        }
        if (data == null) {
            return
        }
        nameTV.text = data.set_meal_name
        if (data.coupon_desc.isEmpty()) {
            descriptionTV.visibility = View.GONE
        } else {
            descriptionTV.text = data.coupon_desc
            descriptionTV.visibility = View.VISIBLE
        }
        priceTV.text = data.displayAmount
        createTimeTV.text = data.created_at
        // Click handlers are set again on every bind so that they capture this row's current data.
        cancelBtn.setOnClickListener {
            mListener?.onCancelClicked(data)
        }
        payBtn.setOnClickListener { view ->
            mListener?.onPayClicked(view, data)
        }
        buyMoreBtn.setOnClickListener {
            mListener?.onBuyMoreClicked()
        }
        // These defaults are reset before the state switch because holders are reused and an
        // earlier bind may have changed them.
        typeTagIV.visibility = View.VISIBLE
        buyMoreBtn.visibility = View.VISIBLE
        cancelBtn.visibility = View.GONE
        payBtn.visibility = View.GONE
        // State 2 is paying, which shows cancel and pay and hides buy-more. States 3 and 5 only
        // change the tag. Any other state, for example 4, hides the tag and leaves only buy-more.
        when (data.state) {
            2 -> {
                typeTagIV.setImageResource(R.mipmap.icon_paying)
                buyMoreBtn.visibility = View.GONE
                cancelBtn.visibility = View.VISIBLE
                payBtn.visibility = View.VISIBLE
            }
            3 -> {
                typeTagIV.setImageResource(R.mipmap.icon_pay_completed)
            }
            5 -> {
                typeTagIV.setImageResource(R.mipmap.icon_pay_cancled)
            }
            else -> {
                typeTagIV.visibility = View.GONE
            }
        }
    }

    /**
     * The pay callback also receives the clicked view.
     */
    interface OnOrderClickListener {

        fun onCancelClicked(data: OrderData)
        fun onPayClicked(view: View, data: OrderData)
        fun onBuyMoreClicked()
    }

}
