/*
 * Binds coupon rows and, when selectable, keeps one selection for the whole list. Binding, click
 * handlers and reset all share selectedPosition. Binding may adopt a flagged item, clicks move or
 * clear the selection, and each change refreshes the affected rows and is reported to the
 * listener.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.base.adapter.holder.ViewHolder
import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.squareup.picasso.Picasso

class CouponRecyclerAdapter(
    context: Context?,
    val selectable: Boolean = false,
    listData: List<CouponListData?>? = null
) :
    ViewHolderRecyclerAdapter<CouponListData?>(context, listData, R.layout.item_coupon) {
    // -2: initial selection not yet taken from the data, -1: selection cleared by the user
    private var selectedPosition = -2
    private var mListener: OnCouponClickListener<CouponListData?>? = null
    fun setListener(clickLister: OnCouponClickListener<CouponListData?>) {
        mListener = clickLister
    }

    override fun bindViewDatas(holder: ViewHolder?, item: CouponListData?, position: Int) {
        if (holder == null || item == null) return
        holder.setText(R.id.tv_amount, item.getDisplayAmount())
        holder.setText(R.id.tv_reduce, item.reduce_desc)
        holder.setText(R.id.tv_rule, item.rule)
        holder.setText(R.id.tv_expired, item.end_expired_at + "到期")
        val iv = holder.getView<ImageView>(R.id.iv_coupon)
        val backgroundRes = item.getDefaultBackground()
        Picasso.with(context).load(backgroundRes).placeholder(backgroundRes).into(iv)
        val checkbox = holder.getView<ImageView>(R.id.checkbox)
        // Hidden first because holders are reused, so a row that is not selectable or not in state
        // 1 never keeps a checkbox from an earlier bind.
        checkbox.visibility = View.GONE
        if (!selectable) return
        // A selected flag is adopted only while selectedPosition is -2, so the first flagged row
        // bound wins and is reported with count -1. After the user clears to -1, flags are ignored
        // until reset.
        if (selectedPosition == -2 && item.selected) {
            selectedPosition = position
            if (mListener != null) mListener!!.onCouponItemClick(item, position, -1)
        }
        val state = item.state
        if (state == null || state != 1) return
        checkbox.visibility = View.VISIBLE
        checkbox.isSelected = position == selectedPosition
        holder.getView<View>(R.id.bg_coupon).setOnClickListener(
            View.OnClickListener {
                // Example: with 2 selected, tapping row 5 sets 5, refreshes 5, posts a refresh of
                // 2 and reports (item, 5, -1). Tapping 5 again sets -1, refreshes 5 and reports
                // (null, 5, list size).
                val previousPosition: Int = selectedPosition
                if (selectedPosition != position) {
                    selectedPosition = position
                    notifyItemChanged(selectedPosition)
                    if (previousPosition >= 0) {
                        checkbox.post(object : Runnable {
                            override fun run() {
                                notifyItemChanged(previousPosition)
                            }
                        })
                    }
                    if (mListener != null) mListener!!.onCouponItemClick(item, position, -1)
                } else {
                    selectedPosition = -1
                    if (previousPosition >= 0) notifyItemChanged(previousPosition)
                    if (mListener != null) mListener!!.onCouponItemClick(null, position, listData!!.size)
                }
            }
        )
    }

    fun reset(data: List<CouponListData?>) {
        // Back to -2 so the next bind can again take the initial selection from the new data.
        selectedPosition = -2
        listData!!.clear()
        listData!!.addAll(data)
        notifyDataSetChanged()
    }
}
