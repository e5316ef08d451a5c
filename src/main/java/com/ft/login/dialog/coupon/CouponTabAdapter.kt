/*
 * Feeds a two-page pager of coupon lists. Page 0 uses a selectable list view, the only one given
 * the click listener; every other page uses the non-selectable one. setData stores both lists as
 * page data and pushes them into the views, so getView and getPageTitle read the same lists.
 * setState applies one state to both views.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.ft.base.adapter.ViewPagerAdapter
import com.ft.login.bean.CouponListData

class CouponTabAdapter(context: Context) :
    ViewPagerAdapter<List<CouponListData?>?>(context, ArrayList()) {
    private val availableListView = CouponRecyclerView(context, true)
    private val invalidedListView = CouponRecyclerView(context)

    fun setListener(clickLister: OnCouponClickListener<CouponListData?>) {
        availableListView.setListener(clickLister)
    }

    override fun getView(container: ViewGroup?, t: List<CouponListData?>?, position: Int): View {
        val listView =
            if (position == 0) availableListView else invalidedListView
        if (t != null) {
            listView.setData(t)
            listView.reloadData()
        }
        return listView
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val title = if (position == 0) "可用优惠券" else "不可用优惠券"
        val data = getDataAtPosition(position)
        val size = data?.size
        // A page with 3 coupons gets its title plus "(3)"; a null list leaves the title bare.
        return title + (if (size == null) "" else "($size)")
    }

    fun setData(availableList: List<CouponListData?>?, invalidList: List<CouponListData?>?) {
        setDataAtPosition(availableList, 0)
        setDataAtPosition(invalidList, 1)
        availableListView.setData(availableList)
        invalidedListView.setData(invalidList)
        notifyDataSetChanged()
    }

    fun setState(state: EmptyType) {
        availableListView.setState(state)
        invalidedListView.setState(state)
    }
}
