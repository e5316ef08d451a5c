/*
 * Shows a dialog with up to three tappable website icons and passes the tapped entry's package
 * name and URL to a registered listener. initViews binds the icon row and the close button, then
 * setWebsiteList rebuilds the row from a list and loads each icon with Glide.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.ft.login.R
import com.ft.login.bean.WebsiteBean
import com.ft.login.dialog.BaseDialog
import com.github.shadowsocks.utils.DensityUtil

class OpenWebsiteDialog @JvmOverloads constructor(context: Context) : BaseDialog(context) {

    private var mDialogListener: OnClickListener? = null

    private lateinit var mContentLayout: LinearLayout

    init {
        loadView()
    }

    fun setListener(listener: OnClickListener) {
        mDialogListener = listener
    }

    override val layoutId: Int
        get() = R.layout.dialog_open_website

    override fun initViews(view: View) {
        mContentLayout = view.findViewById(R.id.layout_content)
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            dismiss()
        }
    }

    fun setWebsiteList(list: List<WebsiteBean>) {
        // Clearing first lets the list be set again without icons piling up. mContentLayout is
        // assigned in initViews, so that must have run before this.
        mContentLayout.removeAllViews()
        list.forEachIndexed { index, element ->
            if (index < 3) {
                val view = ImageView(context)
                val params = LinearLayout.LayoutParams(DensityUtil.dp2px(context, 45), DensityUtil.dp2px(context, 45))
                if (index > 0) {
                    params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.dp_20)
                }
                mContentLayout.addView(view, params)
                Glide.with(context).load(element.icon_url).into(view)
                view.setOnClickListener {
                    // If no listener has been set, a tap does nothing.
                    mDialogListener?.onClickAtWebsite(element.package_name, element.website_url)
                }
            }
        }
    }

    interface OnClickListener {
        fun onClickAtWebsite(packageName: String, url: String)
    }
}
