package com.ft.login.activity.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.activity.viewholder.VipSetFooterViewHolder
import com.ft.login.activity.viewholder.VipSetHeaderViewHolder
import com.ft.login.activity.viewholder.VipSetItemViewHolder
import com.ft.login.bean.CouponListData
import com.ft.login.bean.VipSetItemData

/**
 * The purchase page list: the banner header at position 0, one row per package, then the footer
 * with the coupon and pay-way controls. Header and footer are the holders the page built, so the
 * page keeps talking to them directly; only package rows are rebound on changes.
 */
class VipSetAdapter(
    private val listener: VipSetListListener,
    private val header: VipSetHeaderViewHolder,
    private val footer: VipSetFooterViewHolder
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
        const val TYPE_FOOTER = 2
    }

    interface VipSetListListener {
        /**
         * The user picked another package.
         */
        fun onSelectedItemChanged(data: VipSetItemData)
    }

    private val items = mutableListOf<VipSetItemData>()

    /**
     * The pay way chosen in the footer; "googlepay" prices the rows in dollars.
     */
    private var payType: String = ""

    fun getHeader(): VipSetHeaderViewHolder {
        return header
    }

    fun isItem(position: Int): Boolean {
        return position in 1..items.size
    }

    fun setItems(data: List<VipSetItemData>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * The pay ways the server offers ("alipay|wxpay"...) and its default go to the footer, which
     * reports the chosen one back through its listener.
     */
    fun setPayType(outChannel: String, defaultChannel: String) {
        footer.updatePayWay(outChannel, defaultChannel)
    }

    fun setPayType(payType: String) {
        if (this.payType == payType) return
        this.payType = payType
        notifyItemsChanged()
    }

    fun clearCoupon() {
        footer.clearCouponState()
    }

    /**
     * With a coupon the footer shows its discount, otherwise how many coupons could be used.
     */
    fun updateCoupon(coupon: CouponListData?, count: Int) {
        if (coupon != null) {
            footer.updateCouponDiscount(coupon.amountValue)
        } else {
            footer.updateCouponCount(count)
        }
    }

    private fun notifyItemsChanged() {
        if (items.isNotEmpty()) notifyItemRangeChanged(1, items.size)
    }

    private fun select(data: VipSetItemData) {
        if (data.getSelected()) return
        for (item in items) {
            item.setSelected(item === data)
        }
        notifyItemsChanged()
        listener.onSelectedItemChanged(data)
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> TYPE_HEADER
            isItem(position) -> TYPE_ITEM
            else -> TYPE_FOOTER
        }
    }

    override fun getItemCount(): Int {
        return items.size + 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> header
            TYPE_FOOTER -> footer
            else -> VipSetItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_set_meal, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is VipSetItemViewHolder) {
            val data = items[position - 1]
            holder.setData(payType, data)
            holder.setOnClickListener { select(data) }
        }
    }
}
