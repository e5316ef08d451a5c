/*
 * Binds order rows from the base recycler adapter into item_order_list views, passing each row to
 * OrderItemViewHolder for display and click handling.
 */
package com.ft.login.activity.adapter

import android.content.Context
import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.base.adapter.holder.ViewHolder
import com.ft.login.R
import com.ft.login.activity.viewholder.OrderItemViewHolder
import com.ft.login.bean.OrderData

class MyOrderAdapter(context: Context?, listData: List<OrderData>? = null) : ViewHolderRecyclerAdapter<OrderData>(context, listData, R.layout.item_order_list) {
    var mListener: OrderItemViewHolder.OnOrderClickListener? = null

    /**
     * A new OrderItemViewHolder wraps the row view on every bind and gets the listener that is
     * current at that moment. Changing the listener later affects only rows bound after the
     * change. Null holders or items are skipped.
     */
    override fun bindViewDatas(holder: ViewHolder?, item: OrderData?, position: Int) {
        if (holder != null && item != null) {
            val containerView = holder.itemView
            val orderItemViewHolder = OrderItemViewHolder(containerView)
            orderItemViewHolder.setData(item, position)
            orderItemViewHolder.setListener(mListener)
        }
    }

    fun setListener(clickLister: OrderItemViewHolder.OnOrderClickListener?) {
        mListener = clickLister
    }

    /**
     * Replaces the whole list in place and redraws every row.
     */
    fun reset(data: List<OrderData>) {
        listData.clear()
        listData.addAll(data)
        notifyDataSetChanged()
    }

}
