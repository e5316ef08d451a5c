/*
 * Feeds a three-page coupon pager, with pages for not-used, used and expired coupons. Each page is
 * one CouponRecyclerView, created once with the adapter and reused every time that page is shown.
 * setData stores each list both in the base adapter's page slots and in its view, then refreshes.
 * setState pushes one empty or error state to all three views at once.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ft.base.adapter.ViewPagerAdapter
import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.ft.login.dialog.coupon.CouponRecyclerView
import com.ft.login.dialog.coupon.EmptyType

class AllCouponTabAdapter(context: Context) : ViewPagerAdapter<List<CouponListData>>(context, mutableListOf()) {
    private val availableListView = CouponRecyclerView(context)
    private val usedListView = CouponRecyclerView(context)
    private val expiredListView = CouponRecyclerView(context)

    override fun getPageTitle(position: Int): CharSequence {
        val name = when (position) {
            0 -> {
                context.getString(R.string.not_used)
            }
            1 -> {
                context.getString(R.string.used)
            }
            else -> {
                context.getString(R.string.expired)
            }
        }
        // A stored list adds its size to the title. For example, three used coupons give the
        // used-tab string followed by "(3)". With no stored list, only the name is shown.
        val dataAtPosition = getDataAtPosition(position)
        var num = ""
        if (dataAtPosition != null) {
            num = "(" + dataAtPosition.size + ")"
        }
        return "$name$num"
    }

    override fun getView(container: ViewGroup?, t: List<CouponListData>?, position: Int): View {
        // Any position above 1 maps to the expired view, just as the title falls back to the
        // expired name.
        val couponRecyclerView = if (position == 0) {
            availableListView
        } else if (position == 1) {
            usedListView
        } else {
            expiredListView
        }
        // A null list leaves the view's current data as it is.
        if (t != null) {
            couponRecyclerView.setData(t)
            couponRecyclerView.reloadData()
        }
        return couponRecyclerView
    }

    fun setData(availableList: List<CouponListData>?,
                usedList: List<CouponListData>?,
                expiredList: List<CouponListData>?) {
        setDataAtPosition(availableList, 0)
        setDataAtPosition(usedList, 1)
        setDataAtPosition(expiredList, 2)
        availableListView.setData(availableList)
        usedListView.setData(usedList)
        expiredListView.setData(expiredList)
        notifyDataSetChanged()
    }

    fun setState(state: EmptyType) {
        availableListView.setState(state)
        usedListView.setState(state)
        expiredListView.setState(state)
    }
}
