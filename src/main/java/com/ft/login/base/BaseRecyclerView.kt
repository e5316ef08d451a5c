/*
 * Wraps a RecyclerView in a FrameLayout and lays an EmptyViewManager over it, so a list can switch
 * between its rows and an error or empty placeholder. Subclasses supply the adapter and the code
 * that fills it, and setAdapter must be called to attach that adapter. setData decides the state:
 * null gives the network error, an empty list gives the type from emptyType, and a non-empty list
 * shows the rows and hands them to setListData.
 */
package com.ft.login.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.login.dialog.coupon.EmptyType
import com.ft.login.dialog.coupon.EmptyViewManager
import com.github.shadowsocks.utils.DensityUtil

abstract class BaseRecyclerView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    val recyclerView: RecyclerView

    val emptyViewManager : EmptyViewManager

    init {
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setPadding(0, DensityUtil.dp2px(context, 20), 0, 
                DensityUtil.dp2px(context, 10))
        // With clipping off, rows scroll through the 20dp top and 10dp bottom padding instead of
        // being cut at its edge.
        recyclerView.clipToPadding = false
        addView(recyclerView, params)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        emptyViewManager = EmptyViewManager(context, this, null)
        emptyViewManager.setVisible(false)
    }

    abstract fun getAdapter(): ViewHolderRecyclerAdapter<T>

    fun setAdapter() {
        recyclerView.adapter = getAdapter()
    }

    abstract fun setListData(data: List<T>)

    fun setData(data: List<T>?) {
        if (data == null) {
            setState(EmptyType.NETWORK_ERROR)
        } else if (data.isEmpty()) {
            setState(emptyType())
        } else {
            setState(EmptyType.SUCCESS)
            setListData(data)
        }
    }

    open fun emptyType() : EmptyType {
        return EmptyType.EMPTY_COUPON
    }

    fun setState(type: EmptyType) {
        if (type == EmptyType.SUCCESS) {
            emptyViewManager.setVisible(false)
            recyclerView.visibility = View.VISIBLE
        } else {
            emptyViewManager.type = type
            emptyViewManager.setVisible(true)
            recyclerView.visibility = View.GONE
        }
    }

    fun reloadData() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

}
