/*
 * Binds one server node row: the node name, a country icon loaded with Glide, and a congestion
 * state shown as both a label and an icon. setServeInfo is the usual entry point: it calls
 * setNodeName, then setNodeState with the server's jam_flag, then fills the attach text. Because
 * of that order, the idle state that setNodeName sets for the smart route is always replaced by
 * jam_flag when binding through setServeInfo.
 */
package com.ft.login.activity.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ft.login.R
import com.ft.login.bean.ServerInfoData

class NodeLayoutViewHolder(view: View) : BaseViewHolder(view) {
    private val countryImageView = view.findViewById<ImageView>(R.id.iv_country)
    private val serverNameText = view.findViewById<TextView>(R.id.tv_route_server)
    private val delayImageView = view.findViewById<ImageView>(R.id.iv_delay_state)
    private val delayTextView = view.findViewById<TextView>(R.id.tv_delay_state)

    /**
     * Flags 0 to 4 map to idle, unblocked, general, busy and congestion. Any other value, such as
     * -1 or 5, clears the label and hides the icon. Visibility is set back to VISIBLE first so
     * that a reused row which was hidden earlier shows again.
     */
    fun setNodeState(flag: Int) {
        delayImageView.visibility = View.VISIBLE
        if (flag == 0) {
            delayTextView.text = getString(R.string.idle)
            delayImageView.background = resources.getDrawable(R.drawable.icon_delay_idle)
        } else if (flag == 1) {
            delayTextView.text = getString(R.string.unblocked)
            delayImageView.background = resources.getDrawable(R.drawable.icon_delay_unblocked)
        } else if (flag == 2) {
            delayTextView.text = getString(R.string.general)
            delayImageView.background = resources.getDrawable(R.drawable.icon_delay_general)
        } else if (flag == 3) {
            delayTextView.text = getString(R.string.busy)
            delayImageView.background = resources.getDrawable(R.drawable.icon_delay_busy)
        } else if (flag == 4) {
            delayTextView.text = getString(R.string.congestion)
            delayImageView.background = resources.getDrawable(R.drawable.icon_delay_congestion)
        } else {
            delayTextView.text = ""
            delayImageView.visibility = View.GONE
        }
    }

    fun setNodeName(name: String, countryIconUrl: String) {
        serverNameText.text = name
        // The smart route is recognised by comparing the shown name with the localized string, and
        // it is forced to the idle state.
        if (name == getString(R.string.smart_route)) {
            setNodeState(0)
        }
        // An empty URL hides the icon and skips loading. Otherwise the default country icon is
        // shown while the image loads and if loading fails.
        if (countryIconUrl.isEmpty()) {
            countryImageView.visibility = View.GONE
        } else {
            countryImageView.visibility = View.VISIBLE
            val options = RequestOptions()
                .placeholder(R.mipmap.country_default_icon)
                .error(R.mipmap.country_default_icon)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            Glide.with(view)
                .load(countryIconUrl)
                .apply(options)
                .into(countryImageView)
        }
    }

    fun setServeInfo(data: ServerInfoData) {
        setNodeName(data.server_name, data.country_icon)
        setNodeState(data.jam_flag)
        // A null attach becomes empty text, so a reused row does not keep the previous server's
        // text.
        view.findViewById<TextView>(R.id.child_attach).text = data.attach ?: ""
    }
}
