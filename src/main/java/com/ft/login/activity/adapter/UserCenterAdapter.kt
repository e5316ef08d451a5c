/*
 * Feeds a RecyclerView for the user center: position 0 is a header showing the digital id, email
 * and expiry times, and the remaining positions are menu rows. The rows are chosen once, at
 * construction, from the build source, remote config and channel flags. Adapter positions map to
 * `itemList` by subtracting one for the header. Clicks from both the rows and the header's buttons
 * go to one OnClickAtItemListener. The header holder is kept so updateTime can refresh the expiry
 * without a rebind.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.activity.usercenter.StaticItemData
import com.ft.login.activity.viewholder.UserCenterViewHeaderHolder
import com.ft.login.api.ApiProxy
import com.ft.login.utils.ChannelUtil
import com.github.shadowsocks.utils.Constants
import org.jetbrains.anko.backgroundColor

/**
 * When `showWithAnime` is true, binding the header shows the VIP expiry reduced by the sign
 * duration instead of the real value.
 */
class UserCenterAdapter(val context: Context, var showWithAnime: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The first two values are view types; the rest are action codes, used both as StaticItemData
     * types for rows and as the first argument of onClickAt for the header buttons.
     */
    companion object {
        val ITEM_TYPE_HEADER = 0
        val ITEM_TYPE_ITEM = 1

        val MY_COUPON = 1
        val MY_ORDER = 2
        val PROXY_SETTING = 3
        val PASSWORD_SETTING = 4
        val BIND_INVITE_CODE = 5
        val JOIN_GROUP = 6
        val FEEDBACK = 7
        val FAQ = 8
        val DOWNLOAD = 9//下载app
        val ABOUT = 10
        val SWITCH_ACCOUNT = 11
        val BIND_EMAILE = 12
        val RECHARGE = 13
        val RENEW = 14
        val CONNECT_MANAGER = 15//联系客服
        val TO_RATE = 16
    }

    /**
     * The conditions are read only here, so later config changes don't add or drop rows. A nonzero
     * marginBottom closes a group by turning that row's separator into a thick gap. For example,
     * source "7" with no optional rows gives 8 rows; any other source with every optional row
     * gives 12.
     */
    private val itemList: MutableList<StaticItemData> = mutableListOf<StaticItemData>().apply {
        // With source "7" the order row is left out, so the group gap moves onto the coupon row.
        if (Constants.EXTEND_SOURCE == "7") {
            add(StaticItemData(MY_COUPON, R.mipmap.icon_my_coupon, context.getString(R.string.my_coupon), marginBottom = context.resources.getDimensionPixelOffset(R.dimen.dp_10)))
        } else {
            add(StaticItemData(MY_COUPON, R.mipmap.icon_my_coupon, context.getString(R.string.my_coupon)))
            add(StaticItemData(MY_ORDER, R.mipmap.icon_my_order, context.getString(R.string.my_order), marginBottom = context.resources.getDimensionPixelOffset(R.dimen.dp_10)))
        }
        add(StaticItemData(PROXY_SETTING, R.mipmap.icon_setting, context.getString(R.string.settings2)))
        add(StaticItemData(PASSWORD_SETTING, R.mipmap.icon_password, context.getString(R.string.password_setting)))
        add(StaticItemData(BIND_INVITE_CODE, R.mipmap.icon_invite_code, context.getString(R.string.bind_invite_code), marginBottom = context.resources.getDimensionPixelOffset(R.dimen.dp_10)))
        val grade = ConfigsHelper.getAppGradeText()
        // The rating row needs both a URL and a text, and it uses the config text directly as its
        // title.
        if (ConfigsHelper.getAppGradeUrl().isNotEmpty() && grade.isNotEmpty()) {
            add(StaticItemData(TO_RATE, R.mipmap.icon_star, grade))
        }

        if (ChannelUtil.isUserGroupEnabled() && ApiProxy.telegramUrl.isNotEmpty()) {
            add(StaticItemData(JOIN_GROUP, R.mipmap.icon_group, context.getString(R.string.join_group)))
        }

        add(StaticItemData(FEEDBACK, R.mipmap.icon_feedback, context.getString(R.string.user_feedback)))

        add(StaticItemData(FAQ, R.mipmap.icon_faq, context.getString(R.string.common_problem)))

        val downloadStr: Int
        val downloadIcon: Int
        // The same channel flag that enables the group row also relabels the download row as the
        // official site; its type stays DOWNLOAD.
        if (ChannelUtil.isUserGroupEnabled()) {
            downloadStr = R.string.official_site
            downloadIcon = R.mipmap.icon_official_site
        } else {
            downloadStr = R.string.download_app
            downloadIcon = R.mipmap.icon_dowload
        }

        add(StaticItemData(DOWNLOAD, downloadIcon, context.getString(downloadStr)))
        if (ConfigsHelper.getConnectManagerUrl().isNotEmpty()) {
            add(StaticItemData(CONNECT_MANAGER, R.mipmap.service_icon, context.getString(R.string.connect_manager)))
        }

        add(StaticItemData(ABOUT, R.mipmap.icon_about, context.getString(R.string.about)))
    }

    /**
     * This stays null until the header holder is created, so updateTime does nothing before that.
     */
    private var headerHolder: UserCenterViewHeaderHolder? = null

    interface OnClickAtItemListener {
        fun onClickAt(position: Int, data: StaticItemData?)
    }

    private var _onItemClickListener: OnClickAtItemListener? = null

    fun setOnItemClickListener(listener: OnClickAtItemListener) {
        _onItemClickListener = listener
    }

    /**
     * This always passes the raw vipExpiredAt, without subtracting the sign duration that
     * onBindViewHolder may apply.
     */
    fun updateTime() {
        headerHolder?.setExpiredTime(ApiProxy.vipExpiredAt, ApiProxy.trialExpiredAt)
    }

    /**
     * Any view type other than ITEM_TYPE_ITEM produces the header.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_center, parent, false)
            return UserCenterViewHolder(view)
        }
        return UserCenterViewHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_user_center_header, parent, false)).also {
            headerHolder = it
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            // The holder is reassigned here because a bound header may be a different instance
            // from the one stored at creation.
            headerHolder = holder as UserCenterViewHeaderHolder
            headerHolder?.apply {
                setName(ApiProxy.digitalId)
                setEmail(ApiProxy.email)
                setExpiredTime(if (showWithAnime) ApiProxy.vipExpiredAt - ConfigsHelper.getSignDuration() else ApiProxy.vipExpiredAt, ApiProxy.trialExpiredAt)
                // Each handler looks up `_onItemClickListener` at click time, so a listener set
                // after binding still receives clicks. The header codes BIND_EMAILE,
                // SWITCH_ACCOUNT, RECHARGE and RENEW never appear in `itemList`.
                setListener(object : UserCenterViewHeaderHolder.OnClickItemListener {
                    override fun onClickBindEmail() {
                        _onItemClickListener?.onClickAt(BIND_EMAILE, null)
                    }

                    override fun onClickSwitchAccount() {
                        _onItemClickListener?.onClickAt(SWITCH_ACCOUNT, null)
                    }

                    override fun onClickRecharge() {
                        _onItemClickListener?.onClickAt(RECHARGE, null)
                    }

                    override fun onClickRenew() {
                        _onItemClickListener?.onClickAt(RENEW, null)
                    }
                })
            }

            return
        }
        (holder as UserCenterViewHolder).apply {
            // This skips the header: position 1 maps to itemList[0], the coupon row.
            val data = itemList[position - 1]
            setData(data)
            itemView.setOnClickListener {
                // The adapter position captured at bind time is passed, not `data.type`, so the
                // row is identified through the non-null `data`.
                _onItemClickListener?.onClickAt(position, data)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ITEM_TYPE_HEADER else ITEM_TYPE_ITEM
    }

    /**
     * The extra one is the header row.
     */
    override fun getItemCount(): Int {
        return itemList.size + 1
    }

    class UserCenterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleText = itemView.findViewById<TextView>(R.id.tv_title)
        private val subtitleText = itemView.findViewById<TextView>(R.id.tv_subtitle)
        private val nextIcon = itemView.findViewById<View>(R.id.view_next)
        private val iconImageView = itemView.findViewById<ImageView>(R.id.img_icon)
        private val separatorView = itemView.findViewById<View>(R.id.v_separator)

        private var data: StaticItemData? = null

        /**
         * The row fills every view on each bind, because holders are recycled between rows.
         */
        fun setData(data: StaticItemData) {
            this.data = data
            titleText.text = data.title
            if (data.subTitle == null) {
                subtitleText.visibility = View.GONE
            } else {
                subtitleText.visibility = View.VISIBLE
                subtitleText.text = data.subTitle
            }
            nextIcon.visibility = if (!data.hasNext) View.GONE else View.VISIBLE

            // With an iconId of 0 or less, the ImageView is left unchanged.
            if (data.iconId > 0) {
                iconImageView.setImageResource(data.iconId)
            }
            separatorView.layoutParams.apply {
                // A zero margin draws a 1dp separator line; otherwise the margin becomes the
                // separator's height, painted in the content-margin color, for example 10dp after
                // the invite-code row.
                if (data.marginBottom == 0) {
                    height = separatorView.context.resources.getDimensionPixelOffset(R.dimen.dp_1)
                    separatorView.backgroundColor = separatorView.context.resources.getColor(R.color.color_separator_line)
                } else {
                    height = data.marginBottom
                    separatorView.backgroundColor = separatorView.context.resources.getColor(R.color.color_content_margin)
                }
                // Setting the params back makes the changed height take effect in layout.
                separatorView.layoutParams = this
            }
        }

        /**
         * This returns null until setData has run.
         */
        fun getType() = data?.type

    }
}
