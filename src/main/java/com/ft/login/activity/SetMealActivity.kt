/*
 * Shows the membership package purchase page: a three-column grid of packages between a banner
 * header and a footer with coupon and payment-method controls, above a bottom bar with the total
 * and the submit button. initData fetches the packages, preselects the default one and shows any
 * payment channels the server returns. Choosing a package resets the coupon, looks coupons up in
 * the coupon dialog or on the server, then recomputes the total. selectedSetMeal, selectedCoupon
 * and payWay are the shared state read by total(), getFinalPrice() and order submission through
 * PayHelper. initViews must assign the adapter before initData runs, since every callback here
 * writes to it.
 */
package com.ft.login.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ft.login.activity.adapter.VipSetAdapter
import com.ft.login.activity.adapter.VipSetAdapter.VipSetListListener
import com.ft.login.activity.helper.ADManager
import com.ft.login.activity.helper.BannerManager
import com.ft.login.activity.helper.OnAdListener
import com.ft.login.activity.helper.PayHelper
import com.ft.login.activity.helper.PayHelper.OnPayListener
import com.ft.login.activity.viewholder.VipSetFooterViewHolder
import com.ft.login.activity.viewholder.VipSetFooterViewHolder.PayWayListener
import com.ft.login.activity.viewholder.VipSetHeaderViewHolder
import com.ft.login.R
import com.ft.login.api.ApiProxy
import com.ft.login.api.ApiProxy.RequestListener
import com.ft.login.base.BaseActivity
import com.ft.login.base.BaseNetworkDataActivity
import com.ft.login.bean.AdPageData
import com.ft.login.bean.CouponListData
import com.ft.login.bean.CouponResponse
import com.ft.login.bean.SetMealResponse
import com.ft.login.bean.VipSetItemData
import com.ft.login.dialog.BindInviteCodeDialog
import com.ft.login.dialog.coupon.EmptyType
import com.ft.login.dialog.coupon.OnCouponClickListener
import com.ft.login.dialog.coupon.PayCouponDialog
import com.ft.login.widget.GridSpaceItemDecoration
import com.github.shadowsocks.utils.DensityUtil
import com.github.shadowsocks.utils.SharedPreferencesUtils
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.ToastUtils
import com.dorvanix.vpnconnection.VpnConnectedManager

class SetMealActivity : BaseNetworkDataActivity<Any?>(), VipSetListListener,
    PayWayListener, OnCouponClickListener<CouponListData?>, OnPayListener,
    OnAdListener {

    companion object {
        /**
         * @param activity         跳转对象
         * @param from             从哪个页面跳转过来的
         */
        fun launch(
            activity: BaseActivity,
            from: Int
        ) {
            // Stores the caller's origin under the "from" extra; startIntent uses the same key for
            // pages opened from here.
            val intent = Intent(activity, SetMealActivity::class.java)
            intent.putExtra("from", from)
            activity.startActivity(intent)
        }

        const val TAG = "VipSetActivity"
    }

    /**
     * The package being bought. It is null until a default-selected item arrives or the user picks
     * one, and refreshData resets it; pricing and submission do nothing while it is null.
     */
    private var selectedSetMeal: VipSetItemData? = null
    /**
     * Coupon applied to the total. It is cleared whenever the package changes, then set either
     * from the server's default_coupon_id or from a pick in the coupon dialog.
     */
    private var selectedCoupon: CouponListData? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: VipSetAdapter
    private lateinit var total_tv: TextView
    private lateinit var totalUnitTV: TextView
    private lateinit var coupon_money_tv: TextView
    private lateinit var coupon_tv: TextView
    private var bannerManager: BannerManager? = null

    //支付相关
    private lateinit var submitBtn: View
    /**
     * Payment channel reported by the footer, empty until the footer reports a choice; "googlepay"
     * switches the currency symbol to "$", and any other value shows "¥".
     */
    private var payWay: String = ""

    private val payHelper: PayHelper by lazy {
        // Created on first use, with this activity as both the context and the pay listener.
        PayHelper(this, this)
    }

    /**
     * 优惠券的弹窗
     */
    private val couponDialog: PayCouponDialog by lazy {
        // Built on first use with this activity as its click listener; updateCoupon(mealId) asks
        // it whether coupons for a package are already available before calling the server.
        val dialog = PayCouponDialog(this)
        dialog.setListener(this)
        dialog
    }


    override fun setPageData(o: Any?) {
        // Unchecked cast: the untyped page data is always treated as the package list.
        setPageData(o as List<VipSetItemData>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the removal in onDestroy, so ADManager delivers banner ads to showAd only
        // while this page exists.
        ADManager.addBannerListener(this)
    }

    override fun onDestroy() {
        ADManager.removeBannerListener(this)
        super.onDestroy()
    }


    override fun refreshData() {
        super.refreshData()
        // Selection, items and coupon are all reset before reloading, so nothing from the previous
        // load feeds into the new total or a new order.
        selectedSetMeal = null
        adapter.clear()
        clearCoupon()
        initData()
    }


    override fun initViews() {
        super.initViews()

        setTitleText(getString(R.string.member_package))
        checkBindDialog()
        findViewById<View>(R.id.title_layout).setBackgroundColor(
            resources.getColor(
                R.color.transparent
            )
        )

        total_tv = findViewById(R.id.total_tv)
        totalUnitTV = findViewById(R.id.tv_total_unit)
        coupon_money_tv = findViewById(R.id.coupon_money_tv)
        coupon_tv = findViewById(R.id.coupon_tv)

        submitBtn = findViewById(R.id.paySubmit)
        submitBtn.setOnClickListener(this)

        recyclerView = findViewById(R.id.recycler_view)
        val gridLayoutManager = GridLayoutManager(this, 3)
        // Package items take one of the three spans; header and footer rows take all three, so
        // they fill the full width.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.isItem(position)) {
                    1
                } else {
                    3
                }
            }
        }
        recyclerView.layoutManager = gridLayoutManager

        val layoutInflater = LayoutInflater.from(this)
        val headerView = layoutInflater.inflate(
            R.layout.item_set_meal_header,
            recyclerView, false
        )
        val headerViewHolder = VipSetHeaderViewHolder(headerView)
        val banner = headerViewHolder.banner
        val btmIndicator = headerViewHolder.indicator
        // The banner and indicator belong to the header row, so banner updates go through this
        // manager while the adapter owns the header.
        bannerManager = BannerManager(banner, btmIndicator, this)

        val footerView = layoutInflater.inflate(
            R.layout.item_set_meal_footer,
            recyclerView, false
        )
        val holder = VipSetFooterViewHolder(footerView)
        holder.setListener(this)
        adapter = VipSetAdapter(this, headerViewHolder, holder)

        val itemSpace = DensityUtil.dp2px(this, 9)
        val columnSpace = DensityUtil.dp2px(this, 9)
        val footerSpace = DensityUtil.dp2px(this, 15)
        val itemDecoration =
            GridSpaceItemDecoration(this, 3, itemSpace, columnSpace, footerSpace)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = adapter

        // Runs last because the request callbacks and setBanner use the adapter, which must
        // already be assigned.
        initData()
    }

    private fun checkBindDialog() {
        // The invite-code binding dialog appears only when no email is stored and the preference
        // flag is false; this method reads the flag but never writes it.
        if (ApiProxy.email
                .isEmpty() && !SharedPreferencesUtils.getInstance().hasShownBindDialogAtVipSetPage
        ) {
            BindInviteCodeDialog(this).show()
        }
    }


    fun initData() {
        ApiProxy.getSetMeal(this, object : RequestListener<SetMealResponse> {
            override fun onSuccess(resp: SetMealResponse) {
                // A null list ends handling here, so neither the grid nor the payment channels
                // change.
                val list = resp.data ?: return
                if (list.isNotEmpty()) {
                    // Only the first item flagged as default is selected. With none flagged,
                    // total() does not run until the user taps an item.
                    for (data in list) {
                        if (data.isDefaultSelected()) {
                            updateSelectedSet(data)
                            break
                        }
                    }
                }
                setPageData(list)
                statPV()

                //这个接口还能返回支付列表和默认支付类型
                if (!StringUtils.isEmpty(resp.out_channel)) {
                    // Payment channels are set only when out_channel is non-empty; the server's
                    // default channel goes along with them.
                    adapter.setPayType(resp.out_channel, resp.default_out_channel)
                }
            }

            override fun onLoginRequired() {
                onLoginStateError()
            }

            override fun onFailed(code: Int, message: String) {
                setData(null)
            }
        })
        // The cached banner list is shown at once. The request for ad type 4 answers through
        // showAd, which handles that same type.
        setBanner(ADManager.vipBannerAdList)
        ADManager.getAd(this, 4)
    }

    fun updateSelectedSet(data: VipSetItemData) {
        // The coupon is dropped first so a coupon found for another package never lowers this
        // package's price; updateCoupon may then apply this package's default.
        selectedCoupon = null
        selectedSetMeal = data
        updateCoupon(data.id)
        total()
    }

    private fun total() {
        if (selectedSetMeal == null) {
            return
        }

        // The coupon amount is converted to Int and is zero when no coupon or no amount is set.
        var couponMoney = selectedCoupon?.amount?.toInt() ?: 0

        total_tv.visibility = View.VISIBLE

        if (payWay == "googlepay") {
            totalUnitTV.text = "$"
        } else {
            totalUnitTV.text = "¥"
        }
        //核算最终金额
        total_tv.text = StringUtils.fenToYuan(getFinalPrice())

        //关于优惠券
        if (couponMoney > 0) {
            // The coupon row appears only for a positive amount; a coupon worth 0 hides it, just
            // like having no coupon.
            coupon_money_tv.visibility = View.VISIBLE
            coupon_tv.visibility = View.VISIBLE
            coupon_money_tv.text = StringUtils.fenToYuan(couponMoney.toString())
        } else {
            coupon_money_tv.visibility = View.GONE
            coupon_tv.visibility = View.GONE
        }
    }

    /**
     * 核算最终金额
     */
    fun getFinalPrice(): String {
        // Precondition: a package is selected, which total() checks before calling. Example:
        // sale_price 3000 with a coupon amount of 500 returns "2500", which total() formats with
        // StringUtils.fenToYuan.
        val salePrice = selectedSetMeal!!.sale_price
        val couponMoney = if (selectedCoupon == null || selectedCoupon?.amount == null) {
            0
        } else {
            selectedCoupon?.amount!!.toInt()
        }
        val targetPrice = salePrice - couponMoney
        return targetPrice.toString()
    }


    /**
     * 查询优惠券
     */
    private fun updateCoupon(mealId: Int) {
        // The dialog enters its loading state before either branch runs.
        couponDialog.setDataLoading()
        // If the dialog already has this package's coupons, its default coupon and usable count
        // are reused and no request is made.
        if (couponDialog.isMealCouponAvailable(mealId)) {
            couponDialog.setMealCoupon(mealId)
            val coupon = couponDialog.getDefaultCoupon(mealId)
            updateCoupon(coupon, couponDialog.getAvailableCount(mealId))
            return
        }
        // Clears the footer's coupon display while the request is pending.
        clearCouponState()
        ApiProxy.getCoupon(
            this,
            2,
            null,
            mealId,
            object : RequestListener<CouponResponse> {
                override fun onSuccess(resp: CouponResponse) {
                    // An answer for a package that is no longer selected is dropped, so its
                    // coupon never lowers the price of the package chosen since.
                    if (selectedSetMeal?.id != mealId) return
                    val defaultCouponId = resp.default_coupon_id
                    val list = resp.data ?: return

                    //可使用的优惠券列表
                    val usableCoupons = mutableListOf<CouponListData>()
                    //不可用的优惠券列表
                    val unusableCoupons = mutableListOf<CouponListData>()
                    // Coupons are split by usable == 1, and any other value counts as unusable.
                    // Only a usable coupon whose id equals default_coupon_id is marked selected
                    // and applied; with no match, selectedCoupon keeps its value, which is null
                    // after updateSelectedSet or clearCoupon.
                    for (datum in list) {
                        if (datum.usable == 1) {
                            //可以使用
                            if (datum.id == defaultCouponId) {
                                datum.selected = true
                                selectedCoupon = datum
                            }
                            usableCoupons.add(datum)
                        } else {
                            unusableCoupons.add(datum)
                        }

                    }

                    // Stores both lists in the dialog under the package id.
                    couponDialog.setData(mealId, usableCoupons, unusableCoupons)
                    // Pushes the chosen coupon and the usable count to the footer and recomputes
                    // the total.
                    updateCoupon(selectedCoupon, usableCoupons.size)
                    setState(EmptyType.SUCCESS)
                }

                override fun onLoginRequired() {
                    onLoginStateError()
                }

                override fun onFailed(code: Int, message: String) {
                    couponDialog.setNetworkError()
                    // Code -3 shows a fixed failure message; any other code shows the server's
                    // message.
                    if (code == -3) {
                        ToastUtils.showShort(R.string.coupon_request_failed)
                    } else {
                        ToastUtils.showShort(message)
                    }
                    // The network-error state is set only if the loading state is still in effect.
                    if (isLoading()) {
                        setState(EmptyType.NETWORK_ERROR)
                    }
                }

            })
    }

    /**
     * 第三方支付回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 with result code 200 is handled. The "pay_result" string goes to
        // PayHelper together with the current payWay.
        if (requestCode == 100) {
            if (resultCode == 200) {
                val result = data!!.extras!!.getString("pay_result")
                payHelper.onAppPayResult(result, payWay)
            }
        }
    }

    private fun clearCouponState() {
        adapter.clearCoupon()
    }

    override fun mOnClick(view: View?) {
        if (view?.id == R.id.paySubmit) {
            // Disabled at once to block repeated taps. The dialog's cancel lambda, onPayFinished or
            // onClickPay without a package enables it again.
            submitBtn.isEnabled = false
            // While the VPN is running, the user must confirm in PayHelper's dialog before
            // onClickPay submits the order.
            if (VpnConnectedManager.getInstance().isRunning) {
                payHelper.showConnectedDialog(
                    this,
                    { submitBtn.isEnabled = true },
                    { onClickPay() })
            } else {
                onClickPay()
            }

        }
    }

    fun onClickPay() {
        // Submission needs a package; the coupon may be null. Without one the button is enabled
        // again, as nothing was submitted.
        if (selectedSetMeal != null) {
            payHelper.submitOrder(selectedSetMeal!!, selectedCoupon, payWay)
        } else {
            submitBtn.isEnabled = true
        }
    }

    override fun onSelectedItemChanged(data: VipSetItemData) {
        updateSelectedSet(data)
    }

    override fun onCouponLayoutClick() {
        couponDialog.show()
    }

    override fun onSelectedPayWayChanged(payWay: String) {
        // The total is recomputed at once, so its currency symbol follows this value.
        this.payWay = payWay
        adapter.setPayType(this.payWay)
        total()
    }

    override fun onCouponItemClick(data: CouponListData?, position: Int, count: Int) {
        // count is the number of usable coupons, passed on to the footer.
        updateCoupon(data, count)
    }

    /**
     * Shared by the cached path, the server reply and dialog clicks: it records the coupon,
     * refreshes the footer and recomputes the total. A null coupon removes the discount.
     */
    fun updateCoupon(data: CouponListData?, count: Int) {
        selectedCoupon = data
        adapter.updateCoupon(selectedCoupon, count)
        total()
    }

    override fun onPayFinished() {
        submitBtn.isEnabled = true
    }

    override fun onCreateOrderSuccess() {
        // Drops the coupon and the dialog's data, then looks coupons up again for the same
        // package, so the coupon display reflects the state after the order.
        clearCoupon()
        if (selectedSetMeal != null) {
            updateCoupon(selectedSetMeal!!.id)
        }
    }

    fun clearCoupon() {
        couponDialog.clear()
        selectedCoupon = null
    }

    override fun startIntent(intent: Intent) {
        // Every intent started through this callback carries "from" = 1.
        intent.putExtra("from", 1)
        startActivity(intent)
    }

    override fun getPageId(): Int {
        return 102
    }

    override fun updateViewVisibility(visibility: Int) {
        // The list, pay info and bottom bar are shown or hidden together.
        recyclerView.visibility = visibility
        findViewById<FrameLayout>(R.id.pay_info_layout).visibility = visibility
        findViewById<View>(R.id.view_bottom).visibility = visibility
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_vip_set
    }

    fun setPageData(data: List<VipSetItemData>) {
        adapter.setItems(data)
    }

    override fun showAd(type: Int, adList: List<AdPageData>) {
        // Only type 4, the type requested in initData, updates the banner and turns on auto
        // looping; other types are ignored.
        when (type) {
            4 -> {
                setBanner(adList)
                bannerManager?.mBanner?.isAutoLoop(true)
            }
            else -> {
            }
        }
    }

    fun setBanner(adList: List<AdPageData>) {
        bannerManager?.setBannerData(adList)
        // The header banner is shown only when the ad list has entries.
        adapter.getHeader().showBanner(!adList.isEmpty())
    }

}
