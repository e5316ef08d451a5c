/*
 * Shows coupons in a bottom dialog whose close button dismisses it, with a coupon list view added
 * to the layout's panel. The init block calls loadView, and the lateinit list view and adapter are
 * assigned only in initViews. So every other method needs initViews to have run first. Data and
 * the loading or network-error states go straight to the list view.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.ft.login.dialog.BaseBottomDialog

class AllCouponDialog @JvmOverloads constructor(context: Context) : BaseBottomDialog(context) {
    private lateinit var adapter: CouponRecyclerAdapter

    private lateinit var recyclerView: CouponRecyclerView

    init {
        loadView()
    }

    override val layoutId: Int
        get() = R.layout.dialog_all_coupon

    override fun initViews(view: View) {
        // The list view shows this adapter, so the listener and the count below reach its rows.
        adapter = CouponRecyclerAdapter(context, true)
        recyclerView = CouponRecyclerView(context, true, adapter)
        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismiss() }

        val panel = view.findViewById<LinearLayout>(R.id.ll_panel)
        // MATCH_PARENT for both width and height, so the list fills the panel.
        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        panel.addView(recyclerView, lp)
    }

    fun setListener(clickLister: OnCouponClickListener<CouponListData?>) {
        adapter.setListener(clickLister)
    }

    fun setData(couponList: List<CouponListData>?) {
        recyclerView.setData(couponList)
    }

    fun getAvailableCount(setId: Int): Int? {
        return adapter.itemCount
    }

    fun setDataLoading() {
        recyclerView.setState(EmptyType.LOADING)
    }

    fun setNetworkError() {
        recyclerView.setState(EmptyType.NETWORK_ERROR)
    }
}
