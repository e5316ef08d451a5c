/*
 * Header of the package list that switches between a static image and an ad banner with its
 * indicator.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.adapter.ImageTitleAdapter
import com.ft.login.bean.AdPageData
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator

/**
 * 套餐列表Header布局
 */
class VipSetHeaderViewHolder : RecyclerView.ViewHolder {

    val view: View

    /**
     * Looked up on every access instead of being cached. Callers set up the banner through it.
     */
    val banner: Banner<AdPageData, ImageTitleAdapter>
        get() = view.findViewById(R.id.banner)
    val indicator: CircleIndicator
        get() = view.findViewById(R.id.indicator)


    private val bannerImage: ImageView
    private val bannerLayout: View


    constructor(view: View) : super(view) {
        this.view = view
        bannerImage = view.findViewById(R.id.iv_banner)
        bannerLayout = view.findViewById(R.id.banner_layout)

    }


    fun showBanner(show: Boolean) {
        if (show) {
            // INVISIBLE rather than GONE keeps the space of both views, so switching does not
            // resize the header.
            bannerImage.visibility = View.INVISIBLE
            bannerLayout.visibility = View.VISIBLE
        } else {
            bannerImage.visibility = View.VISIBLE
            bannerLayout.visibility = View.INVISIBLE
        }
    }

}
