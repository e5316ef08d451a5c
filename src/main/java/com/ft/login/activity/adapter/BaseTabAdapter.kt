/*
 * Base for tabbed pagers that keep one list view per title. Subclasses create the views and push
 * data or an empty state into them. initPages must run before getView or setData, since both index
 * listViews directly. setData needs exactly one list per title.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ft.base.adapter.ViewPagerAdapter
import com.ft.login.dialog.coupon.EmptyType

abstract class BaseTabAdapter<T : View, H>(
    context: Context,
    val pageTitle: List<String>,
    private val titleContainNum: Boolean = true
) : ViewPagerAdapter<H>(context, mutableListOf()) {

    private val listViews: MutableList<T> = mutableListOf()

    fun initPages() {
        for (index in 0 until pageTitle.size) {
            listViews.add(getNewListView(index))
        }
    }

    abstract fun getNewListView(position: Int): T

    abstract fun setListViewData(listView: T, data: H?)

    abstract fun setListViewState(listView: T, state: EmptyType)

    /**
     * Past the built views, this returns a new view that is not stored, so later calls get a
     * different instance.
     */
    fun getListView(position: Int): T {
        return if (listViews.size > position) {
            listViews[position]
        } else {
            getNewListView(position)
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        val name = pageTitle[position]
        var num = ""
        val dataAtPosition = getDataAtPosition(position)
        if (dataAtPosition != null) {
            (dataAtPosition as? Collection<*>)?.run {
                if (titleContainNum && this.size != 0)
                    num = "(${this.size})"
            }
        }
        return "$name$num"
    }

    override fun getView(container: ViewGroup?, t: H?, position: Int): View {
        val listView = listViews[position]
        if (t != null) {
            setListViewData(listView, t)
        }
        return listView
    }

    fun setData(lists: List<H>?) {
        if (lists == null) {
            // A null list puts every page into the NETWORK_ERROR state and keeps the existing
            // data.
            setState(EmptyType.NETWORK_ERROR)
            return
        }
        // If the count does not match, nothing is stored and no page is refreshed.
        if (lists.size != pageTitle.size) {
            return
        }
        for (index in 0 until lists.size) {
            setDataAtPosition(lists[index], index)
            setListViewData(listViews[index], lists[index])
        }
        notifyDataSetChanged()
    }

    fun setState(state: EmptyType) {
        for (view in listViews) {
            setListViewState(view, state)
        }
    }
}
