/*
 * Builds the order screen's tab pager with four tabs titled all, paying, canceled and paid orders.
 * Every tab's page is an OrderRecyclerView that shares the one click listener. The overrides pass
 * each page its order list and its empty state through that view's own setters.
 */
package com.ft.login.activity.adapter

import android.content.Context
import com.ft.login.R
import com.ft.login.activity.viewholder.OrderItemViewHolder
import com.ft.login.activity.viewholder.OrderRecyclerView
import com.ft.login.bean.OrderData
import com.ft.login.dialog.coupon.EmptyType

class MyOrderTabAdapter @JvmOverloads constructor(context: Context, val listener: OrderItemViewHolder.OnOrderClickListener)
    : BaseTabAdapter<OrderRecyclerView, List<OrderData>>(context, arrayListOf(context.getString(R.string.all_order),
		context.getString(R.string.paying_order),
		context.getString(R.string.canceled_order),
		context.getString(R.string.payed_order)), false) {

	init {
		// This runs in the subclass init, so `listener` is already assigned by the time any
		// override here reads it.
		initPages()
	}

	/**
	 * `position` is ignored, so every tab gets the same kind of list wired to the same listener.
	 */
	override fun getNewListView(position: Int): OrderRecyclerView {
		return OrderRecyclerView(context).apply {
			setListener(listener)
		}
	}

	override fun setListViewData(listView: OrderRecyclerView, data: List<OrderData>?) {
		listView.setData(data)
	}

	override fun setListViewState(listView: OrderRecyclerView, state: EmptyType) {
		listView.setState(state)
	}
}
