/*
 * Shows the user's orders in four ViewPager tabs and lets the user cancel or pay an order. The
 * list is fetched once at creation and kept in allOrder. sortOrder then splits it into the lists
 * the tab adapter shows. Cancelling changes that local copy and splits it again rather than
 * fetching again. Row clicks come back through OrderItemViewHolder's listener. Payment goes
 * through a lazily created PayHelper, whose finish callback re-enables the pay button that started
 * it. A login-required reply from either request clears the tabs and opens the login screen.
 */
package com.ft.login.activity.usercenter

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.ft.login.R
import com.ft.login.activity.SetMealActivity
import com.ft.login.activity.adapter.MyOrderTabAdapter
import com.ft.login.activity.helper.PayHelper
import com.ft.login.activity.viewholder.OrderItemViewHolder
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.BaseJsonResponse
import com.ft.login.bean.OrderData
import com.ft.login.dialog.coupon.EmptyType
import com.ft.login.view.PromptDialog
import com.github.shadowsocks.utils.ToastUtils
import com.google.android.material.tabs.TabLayout
import com.dorvanix.vpnconnection.VpnConnectedManager

class MyOrderActivity : BaseActivity(), OrderItemViewHolder.OnOrderClickListener, PayHelper.OnPayListener {
    private lateinit var viewPager: ViewPager
    private var adapter: MyOrderTabAdapter? = null
    /**
     * Full list from the last fetch. It is the only source sortOrder reads, and orderCanceled
     * changes it in place.
     */
    private var allOrder: List<OrderData> = ArrayList()
    /**
     * The pay button last pressed, kept so onPayFinished or the connected dialog's first callback
     * can re-enable it.
     */
    private var payingBtn: View? = null
    private val payHelper: PayHelper by lazy {
        PayHelper(this, this)
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_my_order
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.my_order))
        viewPager = findViewById(R.id.view_pager)
        // Framework state restore is turned off, so after recreation the tabs are filled only by
        // the fresh fetch started in initData.
        viewPager.setSaveEnabled(false)
        adapter = MyOrderTabAdapter(this, this)
        viewPager.adapter = adapter
        val tabLayout = findViewById<TabLayout>(R.id.tab_bar)
        tabLayout.setupWithViewPager(viewPager)
    }

    private fun initData() {
        getAllOrder()
    }

    private fun getAllOrder() {
        Log.e("hcl", "getCoupon")
        // Loading shows until a reply arrives; a success whose data is null leaves the adapter as
        // it is.
        adapter?.setState(EmptyType.LOADING)
        ApiProxy.getOrderList(this, object : ApiProxy.RequestListener<BaseDataResponse<List<OrderData>>> {
            override fun onSuccess(resp: BaseDataResponse<List<OrderData>>) {
                resp.data?.let { showOrder(it) }
            }

            override fun onLoginRequired() {
                adapter?.setData(null)
                SwitchAccountActivity.launchLogin(this@MyOrderActivity)
            }

            override fun onFailed(code: Int, message: String) {
                adapter?.setData(null)
            }
        })
    }

    fun showOrder(orders: List<OrderData>) {
        allOrder = orders
        sortOrder()
    }

    /**
     * Builds the tab lists in a fixed order: everything, then state 2, state 5 and state 3. For
     * states [2, 5, 3, 7] the tabs hold 4, 1, 1 and 1 orders, and the state-7 order appears only
     * in the first tab. The adapter receives a new outer list on every call.
     */
    private fun sortOrder() {
        val orderList: MutableList<List<OrderData>> = ArrayList()
        orderList.add(allOrder)
        val notPaidOrders: MutableList<OrderData> = ArrayList()
        val closedOrders: MutableList<OrderData> = ArrayList()
        val finishedOrders: MutableList<OrderData> = ArrayList()
        for (d in allOrder) {
            when (d.state) {
                5 -> finishedOrders.add(d)
                2 -> notPaidOrders.add(d)
                3 -> closedOrders.add(d)
            }
        }
        orderList.add(notPaidOrders)
        orderList.add(finishedOrders)
        orderList.add(closedOrders)
        adapter?.setData(orderList)
    }

    override fun onCancelClicked(data: OrderData) {
        PromptDialog.promptVipTipDialog(this, getString(R.string.cancel_order_confirm_tip), getString(R.string.confirm)) { _, which ->
            if (which == 1) {
                cancelOrder(data)
            }
        }
    }

    fun cancelOrder(data: OrderData) {
        ApiProxy.cancelOrder(this, data.id, object : ApiProxy.RequestListener<BaseJsonResponse> {
            override fun onSuccess(resp: BaseJsonResponse) {
                // Updates the local copy instead of reloading the list from the server.
                orderCanceled(data)
                ToastUtils.showShort(R.string.order_canceled)
            }

            override fun onLoginRequired() {
                adapter?.setData(null)
                SwitchAccountActivity.launchLogin(this@MyOrderActivity)
            }

            override fun onFailed(code: Int, message: String) {
                ToastUtils.showShort(message)
            }
        })
    }

    override fun startIntent(intent: Intent) {
        // Every intent started through this callback carries the extra "from" = 2.
        intent.putExtra("from", 2)
        startActivity(intent)
    }

    override fun onCreateOrderSuccess() {

    }

    private fun orderCanceled(order: OrderData) {
        // Only the first order with a matching id is changed. If none matches, the tabs are still
        // rebuilt from unchanged data. Once sortOrder runs, the changed object leaves its old
        // state tab and appears in the state-5 tab.
        for (o in allOrder) {
            if (o.id == order.id) {
                // 5 marks a cancelled order
                o.state = 5
                break
            }
        }
        sortOrder()
    }

    override fun onPayClicked(view: View, data: OrderData) {
        payingBtn = view
        // Disabled at once so repeated taps cannot start a second payment while one is under way.
        payingBtn?.isEnabled = false
        // While the VPN is running a dialog comes first: its first callback re-enables the button
        // and the trailing one goes on to pay.
        if (VpnConnectedManager.getInstance().isRunning()) {
            payHelper.showConnectedDialog(this,  {
                payingBtn?.isEnabled = true
            }) {
                pay(data)
            }
        } else {
            pay(data)
        }
    }

    override fun onBuyMoreClicked() {
        SetMealActivity.launch(this, 11)
        // Closed so this screen is not left behind the package screen.
        finish()
    }

    fun pay(data: OrderData) {
        // Passes on the order's own payment fields; the second argument is always empty and the
        // last always null.
        payHelper.pay(data.set_meal_name, "",
                data.pay_url, data.out_channel, data.pay_type, data.pay_amt.toString(), data.listid,null)
    }

    override fun onPayFinished() {
        payingBtn?.isEnabled = true
    }

    override fun mOnClick(view: View?) {

    }
}
