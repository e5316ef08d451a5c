/*
 * Shows a fixed, four-row settings list whose rows are built once from string resources. Each row
 * is a StaticItemData bound by AboutItemViewHolder, which sets the title, the optional subtitle,
 * the arrow and the top margin. Taps are passed to a listener as the row position plus its data.
 * The listener can be set or replaced at any time, because each click looks it up when it happens.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.activity.usercenter.StaticItemData

class AboutAdapter(context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * These four ids are stored as each row's type. A listener can read that type to tell rows
         * apart without depending on their position.
         */
        val SERVICE_PROXY = 0

        val PRIVACY_PROXY = 1

        val LOGIN_DEVICE = 2

        val CHECK_VERSION = 3
    }

    private var onItemClickListener: OnClickAtItemListener? = null
    private val itemList: MutableList<StaticItemData> = mutableListOf()

    /**
     * The row order here fixes each row's position: service, privacy, login devices, then version
     * check. Only the first row gets a top margin.
     */
    init {
        var item = StaticItemData(SERVICE_PROXY,
            title = context.resources.getString(R.string.service_proxy),
            marginTop = context.resources.getDimensionPixelOffset(R.dimen.dp_10),
        )
        itemList.add(item)
        item = StaticItemData(PRIVACY_PROXY,
            title = context.resources.getString(R.string.privacy_proxy)
            )
        itemList.add(item)
        item = StaticItemData(LOGIN_DEVICE,
            title = context.resources.getString(R.string.login_device)
        )
        itemList.add(item)
        // The version row has a fixed subtitle and no arrow, since hasNext is false.
        item = StaticItemData(CHECK_VERSION,
            title = context.resources.getString(R.string.check_version),
            subTitle = "V4.2.2",
            hasNext = false
        )
        itemList.add(item)
    }

    fun setOnItemClickListener(listener: OnClickAtItemListener) {
        this.onItemClickListener = listener
    }

    /**
     * viewType is ignored, so every row inflates the same item_about layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_about, parent, false)
        return AboutItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as AboutItemViewHolder
        val data = itemList[position]
        viewHolder.setData(data)
        viewHolder.itemView.setOnClickListener {
            // The position and data captured here belong to this bind. Every rebind installs a new
            // click handler.
            onItemClickListener?.onClickAt(position, data)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }


    class AboutItemViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        private var data: StaticItemData? = null

        private val titleText: TextView = view.findViewById(R.id.tv_title)
        private val subtitleText: TextView = view.findViewById(R.id.tv_subtitle)
        private val nextIcon: View = view.findViewById(R.id.view_next)
        private val layoutContent: LinearLayout = view.findViewById(R.id.layout_content)

        fun setData(data: StaticItemData) {
            this.data = data
            titleText.text = data.title
            // Visibility is set in both branches because holders are recycled. Without the reset,
            // a row with no subtitle could keep a previous row's subtitle.
            if (data.subTitle == null) {
                subtitleText.visibility = View.GONE
            } else {
                subtitleText.visibility = View.VISIBLE
                subtitleText.text = data.subTitle
            }
            nextIcon.visibility = if (data.hasNext) View.VISIBLE else View.GONE
            val params = layoutContent.layoutParams as LinearLayout.LayoutParams
            // Both branches set topMargin to data.marginTop. Writing it on every bind clears a
            // margin left by a recycled first row.
            if (data.marginTop == 0) {
                params.topMargin = 0
            } else {
                params.topMargin = data.marginTop
            }
            layoutContent.layoutParams = params
        }

         /**
          * Returns null until setData has run at least once.
          */
         fun getType(): Int? {
             return data?.type
         }
    }

    interface OnClickAtItemListener {
        fun onClickAt(position: Int, data: StaticItemData?)
    }

}
