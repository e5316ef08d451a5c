/*
 * Shows the account menu as a RecyclerView list and sends each tapped row to the matching screen,
 * web page or browser link. initViews creates the RecyclerView. initData then attaches the adapter
 * with the from-sign flag taken from the launch intent. That flag also opens the add-time dialog,
 * and closing the dialog refreshes the adapter's time display. Taps come back through onClickAt,
 * which dispatches on row position when no StaticItemData is given and on the item's type
 * otherwise. Every resume binds all rows again.
 */
package com.ft.login.activity.usercenter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.activity.FeedbackActivity
import com.ft.login.activity.H5Activity
import com.ft.login.activity.ProxySetActivity
import com.ft.login.activity.SetMealActivity
import com.ft.login.activity.adapter.UserCenterAdapter
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.dialog.AddTimeDialog
import com.ft.login.utils.Utils
import com.github.shadowsocks.utils.ToastUtils

class UserCenterActivity : BaseActivity(), UserCenterAdapter.OnClickAtItemListener {
    private var adapter: UserCenterAdapter? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_user_center
    }

    /**
     * Assigned in initViews and read by initData, so initViews must run before initData or the
     * lateinit access throws.
     */
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Binds every row again so values changed on other screens show when the user returns.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.account_title))
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun initData() {
        // A missing extra counts as false, so only launches with sign = true show the add-time
        // dialog.
        val fromSign = intent.getBooleanExtra(FROM_SIGN, false)
        adapter = UserCenterAdapter(this, fromSign)
        recyclerView.adapter = adapter
        adapter?.setOnItemClickListener(this)

        if (fromSign){
            showAddTimeDialog()
        }
    }

    private fun showAddTimeDialog(){
        var dialog = AddTimeDialog(this)
        // The time row is refreshed only after the dialog closes, whatever way it is closed.
        dialog.setOnDismissListener {
            adapter?.updateTime()
        }
        dialog.show()
    }

    override fun mOnClick(view: View?) {
        super.onClick(view)
    }

    /**
     * Rows without a StaticItemData are matched by position against the adapter's position
     * constants; all others are matched by data.type. A position or type that matches nothing does
     * nothing.
     */
    override fun onClickAt(position: Int, data: StaticItemData?) {
        if (data == null) {
            if (position == UserCenterAdapter.SWITCH_ACCOUNT) {
                SwitchAccountActivity.launchSwitch(this)
            } else if (position == UserCenterAdapter.BIND_EMAILE) {
                startActivity(Intent(this, BindEmailActivity::class.java))
            } else if (position == UserCenterAdapter.RECHARGE) { //充值
                SetMealActivity.launch(this, 8)
            } else if (position == UserCenterAdapter.RENEW) { //续费
                SetMealActivity.launch(this, 9)
            }
        } else {
            var type = data.type
            if (type == UserCenterAdapter.MY_COUPON) {
                startActivity(Intent(this, MyCouponActivity::class.java))
            } else if (type == UserCenterAdapter.MY_ORDER) {
                startActivity(Intent(this, MyOrderActivity::class.java))
            } else if (type == UserCenterAdapter.PROXY_SETTING) {
                startActivity(Intent(this, ProxySetActivity::class.java))
            } else if (type == UserCenterAdapter.PASSWORD_SETTING) {
                startActivity(
                    Intent(
                        this,
                        ResetPasswordActivity::class.java
                    )
                )
            } else if (type == UserCenterAdapter.BIND_INVITE_CODE) {
                startActivity(Intent(this, BindInviteCodeActivity::class.java))
            } else if (type == UserCenterAdapter.TO_RATE) {
                onClickRate()
            } else if (type == UserCenterAdapter.JOIN_GROUP) {
                onClickJoinGroup()
            } else if (type == UserCenterAdapter.FEEDBACK) {
                startActivity(Intent(this, FeedbackActivity::class.java))
            } else if (type == UserCenterAdapter.FAQ) {
                // The tapped row's title becomes the web page title.
                onClickCommonProblem(data.title)
            } else if (type == UserCenterAdapter.DOWNLOAD) {
                onClickDownload()
            } else if (type == UserCenterAdapter.ABOUT) {
                startActivity(Intent(this, AboutActivity::class.java))
            } else if (type == UserCenterAdapter.CONNECT_MANAGER) {
                var url: String = ConfigsHelper.getConnectManagerUrl()
                // An empty URL makes the tap do nothing, unlike download, which shows a toast.
                if (url.length > 0) {
                    H5Activity.launch(this, getString(R.string.connect_manager), url)
                }
            }
        }
    }

    private fun onClickRate() { //打分
        Utils.openInBrowser(this, ConfigsHelper.getAppGradeUrl())
    }

    private fun onClickJoinGroup() {
        Utils.openInBrowser(this, ApiProxy.telegramUrl)
    }

    private fun onClickCommonProblem(title: String?) {
        var intent = Intent(this, H5Activity::class.java)
        intent.putExtra("title", title)
        // H5Activity receives the title and the FAQ address under the extras "title" and "page".
        intent.putExtra("page", ConfigsHelper.getFAQUrl())
        startActivity(intent)
    }

    private fun onClickDownload() {
        var url: String = ConfigsHelper.getDownloadUrl()
        // An empty URL shows an invalid-URL toast instead of opening the browser.
        if (url.length > 0) {
            Utils.openInBrowser(this, url)
        } else {
            ToastUtils.showShort(R.string.invalid_url)
        }
    }

    companion object {
        const val FROM_SIGN = "from_sign"

        /**
         * Callers that leave out sign get the plain menu without the add-time dialog.
         */
        fun launch(activity: Activity, sign: Boolean = false) {
            var intent = Intent(activity, UserCenterActivity::class.java)
            intent.putExtra(FROM_SIGN, sign)
            activity.startActivity(intent)
        }
    }
}
