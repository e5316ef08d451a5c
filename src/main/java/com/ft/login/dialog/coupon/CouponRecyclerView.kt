/*
 * Puts a CouponRecyclerAdapter inside BaseRecyclerView; by default the adapter is built with this
 * view's selectable flag. The init block calls setAdapter. New list data goes through
 * adapter.reset, which also restarts the initial selection.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.util.AttributeSet

import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.login.base.BaseRecyclerView
import com.ft.login.bean.CouponListData

class CouponRecyclerView @JvmOverloads constructor(
    context: Context, val selectable: Boolean = false,
    private val adapter: CouponRecyclerAdapter = CouponRecyclerAdapter(
        context,
        selectable,
        null
    ), attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseRecyclerView<CouponListData?>(context, attrs, defStyleAttr) {
    init {
        setAdapter()
    }

    override fun getAdapter(): ViewHolderRecyclerAdapter<CouponListData?> {
        return adapter
    }

    override fun setListData(data: List<CouponListData?>) {
        adapter.reset(data)
    }

    fun setListener(clickLister: OnCouponClickListener<CouponListData?>) {
        adapter.setListener(clickLister)
    }
}
