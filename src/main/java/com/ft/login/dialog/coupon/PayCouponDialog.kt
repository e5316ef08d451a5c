package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.ft.login.dialog.BaseBottomDialog
import com.google.android.material.tabs.TabLayout

class PayCouponDialog @JvmOverloads constructor(context: Context) : BaseBottomDialog(context) {
    /**
     * Each value holds the available list at index 0 and the invalid list at index 1.
     */
    private val data = mutableMapOf<Int, List<List<CouponListData>>>()
    private val adapter = CouponTabAdapter(context)
    private lateinit var viewPager: ViewPager

    init {
        loadView()
    }

    override val layoutId: Int
        get() = R.layout.dialog_coupon

    override fun initViews(view: View) {
        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            dismiss()
        }

        viewPager = view.findViewById(R.id.view_pager)
        viewPager.setSaveEnabled(false)
        viewPager.adapter = adapter

        view.findViewById<TabLayout>(R.id.tab_bar).setupWithViewPager(viewPager)
    }

    override fun show() {
        super.show()
        // Each showing starts on the first tab.
        viewPager.currentItem = 0
    }

    fun setListener(clickLister: OnCouponClickListener<CouponListData?>) {
        adapter.setListener(clickLister)
    }

    fun setData(mealId: Int, availableList: List<CouponListData>?, invalidList: List<CouponListData>?) {
        adapter.setData(availableList, invalidList)

        // A null list still reaches the adapter but is not cached, so isMealCouponAvailable stays
        // false for that meal.
        if (availableList != null && invalidList != null) {
            data[mealId] = listOf(availableList, invalidList)
        }
    }

    fun setMealCoupon(mealId: Int) {
        data[mealId]?.apply {
            adapter.setData(this[0], this[1])
        }
    }

    fun isMealCouponAvailable(setId: Int): Boolean {
        return data.keys.contains(setId)
    }

    fun getAvailableCount(setId: Int): Int {
        return data[setId]?.get(0)?.size ?:0
    }

    fun getDefaultCoupon(setId: Int): CouponListData? {
        // Returns the first available coupon marked selected. An uncached meal, or one with no
        // selected coupon, gives null.
        data[setId]?.get(0)?.apply {
            firstOrNull { it.selected }?.run { return this }
        }
        return null
    }

    fun setDataLoading() {
        adapter.setState(EmptyType.LOADING)
    }

    fun setNetworkError() {
        adapter.setState(EmptyType.NETWORK_ERROR)
    }

    fun clear() {
        // Only the cache is emptied; the adapter keeps what it is showing.
        data.clear()
    }
}
