/*
 * Inflates a placeholder view and centres it in the given parent at construction. The type setter
 * switches it between a loading indicator and an image with a message. Tapping the placeholder
 * asks onRefreshListener to reload, but only while the type is NETWORK_ERROR.
 */
package com.ft.login.dialog.coupon

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.ft.login.R

class EmptyViewManager(
    val context: Context,
    val parent: ViewGroup,
    val onRefreshListener: OnRefreshListener?
) {
    interface OnRefreshListener {
        fun refreshData()
    }

    val view: View
    private val imageView: ImageView
    private val textView: TextView
    private val loadingView: ImageView
    /**
     * The initial LOADING value is stored without running the setter, so the views keep their
     * layout state until type is first assigned.
     */
    var type: EmptyType = EmptyType.LOADING
        set(type) {
            field = type
            var isLoading = false
            // Defaults for cases that do not override them: SUCCESS keeps this loading text and
            // the network-error image, both still shown since only LOADING hides them.
            var text = R.string.network_loading
            var imgRes = R.mipmap.network_error
            when (type) {
                EmptyType.SUCCESS -> {
                }
                EmptyType.NETWORK_ERROR -> {
                    text = R.string.have_no_network
                    imgRes = R.mipmap.network_error
                }
                EmptyType.EMPTY_COUPON -> {
                    text = R.string.have_no_coupon
                    imgRes = R.mipmap.empty_coupon
                }
                EmptyType.EMPTY_ORDER -> {
                    text = R.string.have_no_order
                    imgRes = R.mipmap.empty_coupon
                }
                EmptyType.LOADING -> isLoading = true
            }
            loadingView.visibility = if (isLoading) View.VISIBLE else View.GONE
            imageView.visibility = if (isLoading) View.GONE else View.VISIBLE
            textView.visibility = if (isLoading) View.GONE else View.VISIBLE
            imageView.setImageResource(imgRes)
            textView.setText(text)
        }

    init {
        // Inflated with no parent so it can be added below with its own centred WRAP_CONTENT
        // params.
        view = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null)
        imageView = view.findViewById<ImageView>(R.id.iv_image)
        textView = view.findViewById<TextView>(R.id.tv_description)
        loadingView = view.findViewById<ImageView>(R.id.iv_loading)
        val flParam: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        flParam.gravity = Gravity.CENTER
        parent.addView(view, flParam)
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // only a network error can be retried by tapping
                if (type == EmptyType.NETWORK_ERROR) {
                    if (onRefreshListener != null) onRefreshListener.refreshData()
                }
            }
        })
    }

    /**
     * Only toggles visibility; the current type and its image and text stay as they are.
     */
    fun setVisible(isVisible: Boolean) {
        view.setVisibility(if (isVisible) View.VISIBLE else View.GONE)
    }
}
