/*
 * Drives a purchase from a chosen plan and payment way through server order creation, hand-off to
 * a payment channel, and a final result dialog. submitOrder checks the Google product id, computes
 * the price and either goes through googleHelper's connection check or calls createOrder directly.
 * createOrder shows the progress dialog, records a stat and asks the server for an order;
 * onOrderCreated stores the order id in listId and calls pay, which dispatches on the server's pay
 * type. Results returned by an app SDK come back through onAppPayResult, which queries the stored
 * order and ends in showResultsDialog. endOrderCreate closes the progress dialog and tells the
 * host listener.
 */
package com.ft.login.activity.helper

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.allpayx.sdk.AllPayEngine
import com.ft.login.R
import com.ft.login.activity.CashierPayActivity
import com.ft.login.activity.CodeActivity
import com.ft.login.activity.H5PayActivity
import com.ft.login.activity.Shadowsocks
import com.ft.login.activity.usercenter.SwitchAccountActivity
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.CouponListData
import com.ft.login.bean.CreateOrderResponse
import com.ft.login.bean.PayOrderData
import com.ft.login.bean.PayOrderResult
import com.ft.login.bean.PayWayData
import com.ft.login.bean.VipSetItemData
import com.ft.login.stat.PayStatData
import com.ft.login.stat.Stat
import com.ft.login.view.PromptDialog
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.ToastUtils
import com.google.gson.Gson
import com.dorvanix.event.PayReturnEvent
import com.dorvanix.vpnconnection.VpnConnectedManager
import org.greenrobot.eventbus.EventBus

@Suppress("TooManyFunctions")
class PayHelper(val activity: Activity, val listener: OnPayListener) : PayResultListener {
    private val TAG: String = "PayHelper"
    /**
     * Created on first use and given this helper as its PayResultListener, so Google billing
     * reports back through createOrder, showResultsDialog, endOrderCreate and loginExpired.
     */
    private val googleHelper by lazy { GooglePayHelper(activity, this) }
    /**
     * Built once and reused; createOrder and pay show it, and endOrderCreate is the only place
     * that dismisses it.
     */
    private val payDia: Dialog by lazy {
        val p = Dialog(activity, R.style.edit_AlertDialog_style)
        PromptDialog.startDialog(activity, p, false, activity.getString(R.string.processing), false)
        return@lazy p
    }
    /**
     * The last results code given to showResultsDialog, -1 until the first one; the confirm button
     * reads it to decide whether to leave this screen.
     */
    internal var resultsDialogType = -1
    internal val resultsDialog: Dialog by lazy {
        PromptDialog.promptResultDialog(activity, R.mipmap.guge, activity.getString(R.string.confirm_payment_completed),
            activity.getString(R.string.confirm), View.OnClickListener {
                if (!activity.isFinishing && resultsDialog != null) {
                    resultsDialog.dismiss()
                }
                // Success (0), cancel (2) and pending (3) post a PayReturnEvent and move to
                // Shadowsocks, finishing this activity; failure (1) and other codes stay here.
                if (resultsDialogType == 0 || resultsDialogType == 2 || resultsDialogType == 3) {
                    val intent1 = Intent(activity, Shadowsocks::class.java)
                    EventBus.getDefault().post(PayReturnEvent())
                    activity.startActivity(intent1)
                    activity.finish()
                }
                endOrderCreate()
            })
    }
    /**
     * Order id from the latest created order; empty until one exists, in which case getOrder
     * returns without querying.
     */
    private var listId = ""

    /**
     * Button 0 runs cancel; button 1 stops the VPN connection before running confirm; other values
     * do nothing.
     */
    fun showConnectedDialog(context: Context, cancel: () -> Unit, confirm: () -> Unit) {
        PromptDialog.promptTipDialog(context, false,
            context.getString(R.string.connect_broken_for_get_pay_experience),
            R.string.cancel, R.string.connect_broken, DialogInterface.OnClickListener { _, which ->
                when (which) {
                    0 -> cancel()
                    1 -> {
                        VpnConnectedManager.getInstance().stop()
                        confirm()
                    }
                }
            })
    }

    fun submitOrder(data: VipSetItemData, coupon: CouponListData?, payWay: String) {
        // An empty payment way is ignored without any toast or listener callback.
        if (payWay.isEmpty()) return
        val isGooglePay = payWay == "googlepay"
        // Rejects a missing Google product id before any progress dialog or network call; pay
        // checks it again once the order exists.
        if (isGooglePay) {
            val googleId = getProductId(data.product_id, coupon?.id)
            if (googleId.isEmpty()) {
                ToastUtils.showShort(R.string.error_getting_product_information)
                endOrderCreate()
                return
            }
        }
        val price = getFinalPrice(data, coupon)
        if ("googlepay" == payWay) {
            googleHelper.checkGooglePayConnection(data, payWay, price, coupon?.id)
        } else {
            createOrder(data, payWay, price, coupon?.id)
        }
    }

    /**
     * A null or empty result does nothing, so any progress state is left as it is.
     */
    fun onAppPayResult(result: String?, payWay: String) {
        if (!StringUtils.isEmpty(result)) {
            try {
                Log.e(TAG, "result--》$result")
                val payOrderResult = Gson().fromJson(result, PayOrderResult::class.java)
                if (payOrderResult != null) {
                    // State is matched case-insensitively: success or query triggers a server
                    // lookup of listId, cancel shows code 2, anything else is a failure.
                    when (payOrderResult.state.lowercase()) {
                        "success", "query" // 查询订单
                        -> getOrder(listId, payWay)
                        "cancel" // 中断取消
                        -> showResultsDialog(2, "", payWay)
                        else -> {
                            if (payWay == "wxpay" && !StringUtils.isEmpty(payOrderResult.errorDetail)) {
                                // With WeChat missing, the store page is opened and code 4 is
                                // passed, which dismisses a results dialog that is already
                                // visible.
                                if (payOrderResult.errorDetail == "You did not install the WeChat") {
                                    // 没有安装微信
                                    try {
                                        ToastUtils.showShort(activity.getString(R.string.install_wx))
                                        val it = Intent(Intent.ACTION_VIEW)
                                        it.data = Uri.parse("market://details?id=com.tencent.mm")
                                        activity.startActivity(it)
                                    } catch (ignore: Exception) {
                                    }
                                    showResultsDialog(4, "", payWay)
                                    return
                                }
                            }
                            showResultsDialog(1, "", payWay)
                        }
                    }
                }
            } catch (e: Exception) {
                // A parse error or any other exception here is reported as a failure.
                showResultsDialog(1, "", payWay)
                Log.e(TAG, "Exception-->$e")
            }
        }
    }

    /**
     * 查询订单
     */
    private fun getOrder(listid: String, payWay: String) {
        // Maps server states to dialog codes: 1 and 4 become failure, 2 becomes pending (3), 3
        // becomes success (0); null data or any other state shows nothing.
        if (TextUtils.isEmpty(listid)) return
        ApiProxy.getOrder(activity, listid, object : ApiProxy.RequestListener<BaseDataResponse<PayOrderData>> {
            override fun onSuccess(response: BaseDataResponse<PayOrderData>) {
                val data = response.data
                if (data != null) {
                    when (data.state) {
                        1 -> showResultsDialog(1, "", payWay) // 失败
                        2 -> showResultsDialog(3, "", payWay) // 待支付
                        3 -> showResultsDialog(0, "", payWay) // 成功
                        4 -> showResultsDialog(1, "", payWay) // 失败
                    }
                }
            }

            override fun onLoginRequired() {
                SwitchAccountActivity.launchLogin(activity)
            }

            override fun onFailed(code: Int, message: String) {
                // 查询失败
                showResultsDialog(3, "", payWay)
            }
        })
    }

    /**
     * Integer arithmetic on the sale price: sale_price 3000 with a coupon amount of 500 gives
     * "2500"; without a coupon the sale price is returned as is.
     */
    private fun getFinalPrice(data: VipSetItemData, coupon: CouponListData?): String {
        var price = 0
        price += data.sale_price
        val amount = coupon?.amount
        if (coupon != null && amount != null) {
            price -= amount.toInt()
        }
        return price.toString()
    }

    /**
     * product_id 合法
     */
    private fun getProductId(product_id: String, selectedCouponId: Int?): String {
        // The id may hold several comma-separated ids: index 1 with a coupon, index 0 without;
        // "a,b" with a coupon gives "b", while "a" with a coupon keeps "a" because index 1 is out
        // of range. An empty id stays empty, which callers treat as an error.
        var productArrTemp = product_id
        if (!StringUtils.isEmpty(productArrTemp)) {
            //动态配置用，分割，正常只用取0 或者1
            //优惠券不为空时取第二个，为空时去第一个
            val productArr = productArrTemp.split(",").toTypedArray()
            if (productArr.isNotEmpty()) {
                val position = if (selectedCouponId != null) 1 else 0
                if (position < productArr.size) {
                    productArrTemp = productArr[position]
                }
            }
        }
        return productArrTemp
    }

    override fun createOrder(data: VipSetItemData, payWay: String, price: String, couponId: Int?) {
        // Guarded so a second call while the dialog is open does not show it again, and nothing is
        // shown on a finishing activity.
        if (!activity.isFinishing && !payDia.isShowing) {
            payDia.show()
        }
        // 支付打点
        val payAmount = data.sale_price
        // The stat's discount is the sale price minus the final price, e.g. 3000 - 2500 = 500.
        val amountDiff = payAmount - price.toInt()
        val stat = PayStatData(data.days, payAmount.toString(), price, amountDiff, payWay)
        Stat.pay(activity, stat)
        // 请求接口创建订单
        ApiProxy.createOrder(activity, data.id, price, payWay, couponId, object : ApiProxy.RequestListener<CreateOrderResponse> {
            override fun onSuccess(response: CreateOrderResponse) {
                onOrderCreated(data, couponId, response)
            }

            override fun onLoginRequired() {
                endOrderCreate()
                SwitchAccountActivity.launchLogin(activity)
            }

            override fun onFailed(code: Int, message: String) {
                endOrderCreate()
                // Code -3 shows a fixed string; any other failure shows the server's message.
                if (code == -3) {
                    ToastUtils.showShort(R.string.order_failed)
                } else {
                    ToastUtils.showShort(message)
                }
            }
        })
    }

    /**
     * listId is saved before pay runs so a later onAppPayResult queries this order; the server's
     * out_channel and pay_amt replace the caller's payment way and price from here on.
     */
    fun onOrderCreated(data: VipSetItemData, selectedCouponId: Int?, response: CreateOrderResponse) {
        listener.onCreateOrderSuccess()
        listId = response.listid
        pay(
            data.name,
            data.product_id,
            response.pay_url,
            response.out_channel,
            response.pay_type,
            response.pay_amt,
            listId,
            selectedCouponId
        )
    }

    @Suppress("CyclomaticComplexMethod")
    override fun showResultsDialog(results: Int, content: String, payWay: String) {
        // An unknown payment way shows nothing and leaves the progress dialog as it is.
        val payWayBean = PayWayData.getDataByType(payWay)
        if (payWayBean != null) {
            // Stored before showing so the confirm button acts on this code.
            resultsDialogType = results
            val msg: Int
            val iv = resultsDialog.findViewById<ImageView>(R.id.prompt_img)
            iv.setImageResource(payWayBean.payResultIcon)
            val okImage = resultsDialog.findViewById<ImageView>(R.id.success_prompt_tick_iv)
            okImage.visibility = View.GONE
            // Codes without a string here, such as 4 and 7, fall to msg 0 and display the content
            // argument instead.
            when (results) {
                0 -> {
                    msg = R.string.payment_successful
                }
                1 -> {
                    msg = R.string.payment_failed
                }
                //用户取消
                2 -> {
                    msg = R.string.payment_is_not_completed_1
                }
                3 -> {
                    msg = R.string.confirm_payment_completed
                }
                5 -> {
                    msg = R.string.failed_to_product_invalid
                }
                6 -> {
                    msg = R.string.failed_to_order_exists
                }
                8 -> {
                    msg = R.string.order_confirm
                }
                else -> {
                    msg = 0
                }
            }
            if (results == 0) {
                okImage.visibility = View.VISIBLE
            }
            val tv = resultsDialog.findViewById<TextView>(R.id.prompt_content)
            if (msg != 0) {
                tv.text = activity.getString(msg)
            } else {
                tv.text = content
            }

            // Code 4 only hides a visible dialog; every other case first ends order creation, then
            // shows the dialog.
            if (results == 4 && resultsDialog.isShowing) {
                resultsDialog.dismiss()
            } else if (!activity.isFinishing) {
                endOrderCreate()
                resultsDialog.show()
            }
        }
    }

    /**
     * Runs at every end of an attempt and may run more than once per order; the listener is
     * notified even when the activity is finishing.
     */
    override fun endOrderCreate() {
        if (!activity.isFinishing && payDia.isShowing) {
            payDia.dismiss()
        }
        listener.onPayFinished()
    }

    override fun loginExpired() {
        SwitchAccountActivity.launchLogin(activity)
    }

    @Suppress("LongParameterList")
    fun pay(
        setName: String,
        productId: String,
        payUrl: String,
        payWay: String,
        payType: String,
        price: String,
        listId: String,
        selectedCouponId: Int?
    ) {
        if (!activity.isFinishing && !payDia.isShowing) {
            payDia.show()
        }
        // payWay here is the server's out_channel, so the channel the server picked decides the
        // Google path.
        val isGooglePay = payWay == "googlepay"
        if (isGooglePay) {
            val productId = getProductId(productId, selectedCouponId)
            if (!productId.isEmpty()) googleHelper.googlePay(productId, listId, price, activity) else {
                ToastUtils.showShort(R.string.error_getting_product_information)
                endOrderCreate()
            }
        } else {
            val intent: Intent
            // Pay types: 800201 opens a QR code screen with the amount converted by fenToYuan,
            // 800209 opens a web page, 800220 a cashier page, 800205 hands the URL to AllPay; any
            // other type launches nothing.
            if (payType == "800201") { //扫码支付
                intent = Intent(activity, CodeActivity::class.java)
                intent.putExtra("amount", StringUtils.fenToYuan(price))
                intent.putExtra("qrCode", payUrl)
                intent.putExtra("type", payWay)
                intent.putExtra("text", setName)
                intent.putExtra("listid", listId)
                listener.startIntent(intent)
            } else if (payType == "800209") {
                intent = Intent(activity, H5PayActivity::class.java)
                intent.putExtra("title", activity.getString(R.string.upgrade1))
                intent.putExtra("url", payUrl)
                intent.putExtra("listid", listId)
                listener.startIntent(intent)
            } else if (payType == "800220") {
                intent = Intent(activity, CashierPayActivity::class.java)
                intent.putExtra("type", payWay)
                intent.putExtra("title", activity.getString(R.string.upgrade1))
                intent.putExtra("page", payUrl.replace("\\", ""))
                intent.putExtra("listid", listId)
                listener.startIntent(intent)
            } else if (payType == "800205") {
                if (StringUtils.isEmpty(payUrl)) {
                    endOrderCreate()
                    ToastUtils.showShort(activity.getString(R.string.payment_redirect_failed))
                    // Returns here since endOrderCreate already ran, skipping the shared call
                    // below.
                    return
                }
                AllPayEngine.pay(activity, payUrl, true)
            }
            // The progress state ends once the payment is handed off; the outcome arrives later
            // through the launched screen or onAppPayResult.
            endOrderCreate()
        }
    }

    /**
     * Host callbacks: onCreateOrderSuccess once per created order, onPayFinished on each
     * endOrderCreate, and startIntent to launch every payment screen.
     */
    interface OnPayListener {
        fun onCreateOrderSuccess()

        fun onPayFinished()

        fun startIntent(intent: Intent)
    }
}
