/*
 * A list view for orders, backed by a MyOrderAdapter and using EMPTY_ORDER as its empty state. Its
 * callers can replace the list, set a click listener for the rows, remove an order by id or add a
 * new order at the top.
 */
package com.ft.login.activity.viewholder

import android.content.Context
import android.util.AttributeSet

import com.ft.base.adapter.ViewHolderRecyclerAdapter
import com.ft.login.activity.adapter.MyOrderAdapter
import com.ft.login.base.BaseRecyclerView
import com.ft.login.bean.OrderData
import com.ft.login.dialog.coupon.EmptyType

class OrderRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseRecyclerView<OrderData>(context, attrs, defStyleAttr) {
    /**
     * The adapter is declared above the init block, so it is already assigned when setAdapter runs
     * there.
     */
    private val adapter = MyOrderAdapter(context)

    override fun emptyType(): EmptyType {
        return EmptyType.EMPTY_ORDER
    }

    init {
        setAdapter()
    }

    override fun getAdapter(): ViewHolderRecyclerAdapter<OrderData> {
        return adapter
    }

    override fun setListData(data: List<OrderData>) {
        adapter.reset(data)
    }

    fun setListener(clickLister: OrderItemViewHolder.OnOrderClickListener) {
        adapter.setListener(clickLister)
    }

    /**
     * A linear search finds the first order with a matching id. If there is no match, nothing
     * changes. Removing the last order switches to the empty state instead of animating the
     * removal.
     */
    fun removeOrder(id: Int) {
        var removePosition: Int = -1
        val size = adapter.listData.size
        var i = 0
        while (i < size) {
            if (adapter.listData[i].id == id) {
                removePosition = i
                break
            }
            i++
        }
        if (removePosition >= 0) {
            adapter.listData.removeAt(removePosition)
            if (adapter.listData.size > 0) {
                adapter.notifyItemRemoved(removePosition)
            } else {
                setState(EmptyType.EMPTY_ORDER)
            }
        }
    }

    /**
     * The new order goes to position 0 and the whole list is then passed back to setData.
     */
    fun addOrder(order: OrderData) {
        adapter.listData.add(0, order)
        setData(adapter.listData)
    }
}
