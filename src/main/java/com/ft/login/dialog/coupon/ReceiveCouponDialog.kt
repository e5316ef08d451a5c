package com.ft.login.dialog.coupon

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

import com.ft.login.R
import com.ft.login.bean.CouponListData
import com.ft.login.dialog.BaseDialog

class ReceiveCouponDialog @JvmOverloads constructor(context: Context) : BaseDialog(context) {
    private var mDialogListener: OnClickListener? = null

    private lateinit var mCouponLayout: LinearLayout

    init {
        loadView()
    }

    fun setListener(listener: OnClickListener) {
        mDialogListener = listener
    }

    override val layoutId: Int
        get() = R.layout.layout_recieve_coupon

    override fun initViews(view: View) {
        mCouponLayout = view.findViewById(R.id.layout_coupons)
        view.findViewById<View>(R.id.btn_use_now).setOnClickListener {
            mDialogListener?.onUseNowClicked()
            dismiss()
        }
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            dismiss()
        }
    }

    /**
     * The id covers the whole list, not just the tiles shown: ids 4, 9, 2, 7 give three tiles and
     * return 9. An empty list, or one with no id above 0, returns 0.
     */
    fun setCouponList(list: List<CouponListData>): Int {
        mCouponLayout.removeAllViews()
        var id = 0
        list.forEachIndexed { index, element ->
            if (index < 3) {
                ReceiveCouponItem(context).apply {
                    setAmount(element.getDisplayAmount())
                    val params = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                    // Equal weights split the row's width evenly among the tiles.
                    params.weight = 1.0f
                    if (index > 0) {
                        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.dp_20)
                    }
                    mCouponLayout.addView(this.view, params)
                }
            }
            if (element.id > id) {
                id = element.id
            }
        }
        return id
    }

    /**
     * Inflates one coupon tile with no parent, so its layout params come from the addView call in
     * setCouponList.
     */
    class ReceiveCouponItem(context: Context) {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_receive_coupon, null)
        private val amountTextView = view.findViewById<TextView>(R.id.tv_amount)

        fun setAmount(string: String) {
            amountTextView.text = string
        }
    }

    interface OnClickListener {
        fun onUseNowClicked()
    }
}
