/*
 * Binds one package entry: its tag, name, sale price, struck-through original price and monthly
 * average. The currency symbol is chosen from the payment type. The constructor finds all views
 * once and setData refills them on each bind. Clicks are delivered through the btn_item view, not
 * the whole row.
 */
package com.ft.login.activity.viewholder

import android.graphics.Paint
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.bean.VipSetItemData
import com.github.shadowsocks.utils.StringUtils

import org.jetbrains.anko.backgroundResource

/**
 * 充值界面充值套餐布局
 */
class VipSetItemViewHolder : RecyclerView.ViewHolder {


    //标签图标
    private val tagBgIV: View
    private val tagTV: TextView

    //名称
    private val nameTV: TextView


    //货币单位
    private val priceUnitTV: TextView

    //当前价格
    private val priceTV: TextView

    //原价
    private val originPriceTV: TextView

    //月均价
    private val unitPriceTV: TextView

    private val clickView: View

    constructor(view: View) : super(view) {
        tagBgIV = view.findViewById(R.id.bg_tag)
        tagTV = view.findViewById(R.id.tv_tag)
        nameTV = view.findViewById(R.id.tv_name)
        priceUnitTV = view.findViewById(R.id.tv_price_unit)
        priceTV = view.findViewById(R.id.tv_price)
        originPriceTV = view.findViewById(R.id.tv_origin_price)
        //原价加删除横线
        originPriceTV.paint.flags = originPriceTV.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        unitPriceTV = view.findViewById(R.id.tv_unit_price)
        clickView = view.findViewById(R.id.btn_item)
        this.itemView.isClickable = true
    }

    fun setData(payType: String, data: VipSetItemData) {
        // Only the exact type "googlepay" shows "$"; every other value shows "¥".
        val unit = if (payType == "googlepay") "$" else "¥"

        itemView.isSelected = data.getSelected()
        priceUnitTV.text = unit

        if (data.promote_desc.isEmpty()) {
            // INVISIBLE keeps the tag's space, so rows with and without a promotion stay aligned.
            tagBgIV.visibility = View.INVISIBLE
            tagTV.visibility = View.INVISIBLE
        } else {
            tagBgIV.visibility = View.VISIBLE
            tagTV.visibility = View.VISIBLE
            tagBgIV.backgroundResource = if (data.isTagGolden()) R.drawable.bg_setmeal_tag_selected else R.drawable.bg_setmeal_tag_normal
            tagTV.text = data.promote_desc
        }

        nameTV.text = data.name

        // The sale price has no symbol here because priceUnitTV shows it; the original price below
        // gets the symbol prepended.
        priceTV.text = StringUtils.fenToYuan(data.sale_price.toString())

        // The original price appears only when it differs from the sale price, and GONE removes
        // its space.
        if (data.sale_price == data.price) {
            originPriceTV.visibility = View.GONE
        } else {
            originPriceTV.visibility = View.VISIBLE
            originPriceTV.text = unit + StringUtils.fenToYuan(data.price.toString())
        }
        unitPriceTV.text = data.mon_avg_price
    }

    fun setOnClickListener(listener: View.OnClickListener) {
        clickView.setOnClickListener(listener)
    }

}
