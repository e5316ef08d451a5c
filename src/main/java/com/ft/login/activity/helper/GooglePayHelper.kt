/*
 * Drives a Google Play in-app payment: checkGooglePayConnection first finishes any in-app purchase
 * the user already owns, otherwise it asks the listener to create an order, and googlePay then
 * launches the billing flow for one product. Results come back through the BillingManager
 * callbacks implemented here. They move a purchase through binding to a server order (when listid
 * is set), acknowledgement, server verification and finally consumption. payAmt and listid are set
 * by googlePay and read by those later callbacks, so googlePay must run before its purchase
 * results arrive. Outcomes reach PayResultListener as numbered dialog types.
 */
package com.ft.login.activity.helper

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchasesResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.ft.login.R
import com.ft.login.activity.BillingManager
import com.ft.login.api.ApiProxy
import com.ft.login.api.ApiProxy.RequestListener
import com.ft.login.bean.BaseJsonResponse
import com.ft.login.bean.VipSetItemData
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.ToastUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.util.ArrayList

import org.json.JSONException

/**
 * Passes itself to BillingManager as the update listener, so the billing callbacks below arrive on
 * this object.
 */
class GooglePayHelper(val context: Context, val listener: PayResultListener): BillingManager.BillingUpdatesListener {

    /**
     * Built on first use by googlePay or checkGooglePayConnection, not when the helper is
     * constructed.
     */
    private val billingManager : BillingManager by lazy {
        BillingManager(this)
    }

    /**
     * Deferred retry of checkGooglePayConnection, saved while the billing service is not yet
     * connected. onBillingClientSetupFinished runs it once and then clears it; a newer call
     * overwrites an older pending one.
     */
    private var goOnChecking : (() -> Unit)? = null
    /**
     * Set only in googlePayBindOrder's success handler. onAcknowledgePurchaseResponse reads it to
     * pick the purchase to verify; while it is null, an acknowledgement result leads to dialog
     * type 6.
     */
    private var purchase : Purchase? = null

    /**
     * Amount and order list id of the current payment, written by googlePay. An empty listid makes
     * onPurchasesUpdated acknowledge or verify directly instead of binding to a server order
     * first.
     */
    private var payAmt : String = "0"
    private var listid : String = ""


    /**
     * Stores price and listId before launching so the asynchronous onPurchasesUpdated callback can
     * use them. Only the one product id is sent, as an in-app SKU.
     */
    fun googlePay(productId: String, listId: String, price: String, activity: Activity) {
        this.payAmt = price
        this.listid = listId

        val skuList : ArrayList<String> = ArrayList<String>()
        skuList.add(productId)

        billingManager.launchBillingFlow(activity, "inapp", skuList)
    }


    /**
     * With Play services available and the billing client OK, an owned in-app purchase is finished
     * instead of creating a new order. The first PURCHASED entry ends the method, so
     * listener.createOrder runs only when no such entry is found or the query did not return OK.
     */
    fun checkGooglePayConnection(data: VipSetItemData, type: String, price: String, couponId: Int?) {
            if (checkPlayServices()) {
                if (billingManager.billingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    val purchasesResult: PurchasesResult = billingManager.getBillingClient().queryPurchases(BillingClient.SkuType.INAPP)
                    // check purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK and
                    // purchasesResult.getPurchasesList() != null

                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
                        // Dialog type 6 is shown for each listed purchase before its state is
                        // checked, including entries that are not PURCHASED.
                        for (purchase in purchasesResult.getPurchasesList()!!) {
                            Log.e(TAG, "json=getSignature=>$purchase")

                            showResultsDialog(6, "")

                            // Process this purchase normally.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                if (!purchase.isAcknowledged) {
                                    billingManager.acknowledgePurchase(purchase)
                                }else {
                                    // check = true keeps googlePayVerify from showing failure
                                    // dialogs or ending order creation, and is passed on to
                                    // consumeAsync.
                                    googlePayVerify(purchase, price, true)
                                }

                                return
                            }
                        }
                    }

                    listener.createOrder(data, type, price, couponId)

                } else {
                    Log.e(TAG, "3*-")
                    // Three cases: while not yet connected, a retry is deferred; when connected
                    // with no message, a generic failure is shown; otherwise the code and message
                    // are shown.
                    if (!billingManager.isServiceConnected) {
                        // retry once the billing client has finished connecting
                        goOnChecking = {
                            checkGooglePayConnection(data, type, price, couponId)
                        }

                    } else if (StringUtils.isEmpty(billingManager.billingClientResponseMessage)) {
                        Log.e(TAG, "4*-")
                        val errorMsg: String = context.getString(R.string.order_failed)
                        showResultsDialog(7, errorMsg)

                    } else {
                        Log.e(TAG, "5*-")
                        // trimIndent drops the blank first and last lines and the shared
                        // indentation, leaving two lines, such as "3-message" followed by the
                        // failed_to_create_order text.
                        val errorMsg: String = """
                                                                              ${billingManager.billingClientResponseCode}-${billingManager.billingClientResponseMessage}
                                                                              ${context.getString(R.string.failed_to_create_order)}
                                                                              """.trimIndent()
                        showResultsDialog(7, errorMsg)
                    }
                }
            }
    }


    private fun showResultsDialog(type: Int, errorMsg: String) {
        listener.showResultsDialog(type, errorMsg, "googlepay")
    }

    /**
     * Returns false for any status other than SUCCESS. A dialog appears only when the user can
     * resolve the error; other failures return false silently.
     */
    private fun checkPlayServices(): Boolean {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        return if (status != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                Log.i(TAG, "isUserResolvableError=")
                val errorMsg = context.getString(R.string.install_google_play)
                showResultsDialog(7, errorMsg)
            }

            false
        } else {
            true
        }
    }

    /**
     * Runs the check saved by checkGooglePayConnection, if any, and clears it so a later setup
     * callback does not repeat it.
     */
    override fun onBillingClientSetupFinished() {
        Log.i(TAG, "onBillingClientSetupFinished==")
        goOnChecking?.invoke()
        goOnChecking = null
    }

    /**
     * Final step after googlePayVerify's consumeAsync: OK shows dialog 0, any other code shows
     * dialog 3, and a null result is ignored.
     */
    override fun onConsumeFinished(result: BillingResult?, token: String?) {
        if (result == null){
            return
        }
        Log.i(TAG, "onConsumeResponse code = ${result.responseCode}  ,msg = ${result.debugMessage} ,purchaseToken = %s$token")
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            showResultsDialog(0, "")

        } else {
            showResultsDialog(3, "")

        }
    }

    /**
     * Handles the flow launched by googlePay. For PURCHASED entries, an empty listid goes straight
     * to acknowledge or verify, while a set listid binds the Google order number first. PENDING
     * entries only show dialog 6, and other states are skipped.
     */
    override fun onPurchasesUpdated(result: BillingResult?, purchases: MutableList<Purchase>?) {
        if (result == null){
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null){
                return
            }
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    Log.i(TAG, "Purchase success")

                    if (StringUtils.isEmpty(listid)){
                        if (!purchase.isAcknowledged) {
                            Log.i(TAG, "Purchase success isAcknowledged")
                            billingManager.acknowledgePurchase(purchase)
                        }else{
                            Log.i(TAG, "Purchase success googlePayVerify")
                            googlePayVerify(purchase, payAmt, false)
                        }
                    }else{
                        Log.i(TAG, "Purchase success googlePayBindOrder")
                        googlePayBindOrder(purchase, listid, purchase.orderId)
                    }


                }else if (purchase.purchaseState == Purchase.PurchaseState.PENDING){
                    //需要处理
                    Log.i(TAG, "Purchase pending,need to check")
                    showResultsDialog(6, "")
                }
            }
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "用户取消了购买流程")
            showResultsDialog(2, "")

        } else {
            Log.i(TAG, "639555=")
            // Produces text such as "6-debugMessage" followed by the failed_to_create_order
            // string.
            val errorMsg: String = "${result.responseCode}-${result.debugMessage} ${context.getString(R.string.failed_to_create_order)}"

            showResultsDialog(7, errorMsg)
        }
    }

    /**
     * Next step after acknowledgePurchase. On OK it verifies the stored purchase with payAmt and
     * check = false; a failed code, or a null stored purchase, shows dialog 6.
     */
    override fun onAcknowledgePurchaseResponse(result: BillingResult?) {
        if (result == null){
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
            //确认交易成功
            Log.i(TAG, "确认交易成功")

            googlePayVerify(purchase!!, payAmt, false)

        } else {
            Log.i(TAG, "确认交易失败code=" + result.responseCode + ",errorMsg=" + result.debugMessage)
            showResultsDialog(6, "")
        }
    }

    /**
     * Rebuilds a Purchase from each history record's original JSON and signature so it can take
     * the same acknowledge-or-verify path. A record whose JSON fails to parse is printed and
     * skipped, and the loop goes on.
     */
    override fun onPurchaseHistoryResponse(result: BillingResult?, purchases: MutableList<PurchaseHistoryRecord>?) {
        if (result != null && result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (purchase in purchases) {
                try {
                    val googlePay = Purchase(purchase.originalJson, purchase.signature)
                    if (googlePay.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (!googlePay.isAcknowledged) {
                            billingManager.acknowledgePurchase(googlePay)
                        }else{
                            googlePayVerify(googlePay, payAmt, false)
                        }
                    } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) { //用户取消了购买流程
                        Log.i(TAG, "用户取消了购买流程1")
                        showResultsDialog(2, "")
                    } else {
                        Log.i(TAG, "出现其他错误，具体查询返回的状态码1")
                        val errorMsg: String = "${result.responseCode}-${result.debugMessage} ${context.getString(R.string.failed_to_create_order)}"

                        showResultsDialog(7, errorMsg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onLaunchBillingFlowResponse(result: BillingResult?) {
        if (result == null){
            return
        }
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "成功启动google支付")

        } else {
            Log.i(TAG, "LaunchBillingFlow Fail,code=" + result.responseCode)

            val errorMsg: String = "${result.responseCode}-${result.debugMessage} ${context.getString(R.string.failed_to_create_order)}"
            showResultsDialog(7, errorMsg)
        }
    }

    /**
     * Translates dialog requests from BillingManager. Type 4 becomes a toast plus endOrderCreate
     * with no dialog, type 7 gets a "code-message" error text, and any other type passes through
     * with an empty message.
     */
    override fun onShowResultsDialog(type: Int, code: Int, message: String?) {
        Log.i(TAG, "onShowResultsDialog,code=$code")
        if (type == 4) {
            ToastUtils.showShort(R.string.error_getting_product_information)
            listener.endOrderCreate()
        }else if (type == 7){
            val errorMsg: String = "$code-$message ${context.getString(R.string.failed_to_create_order)}"

            showResultsDialog(type, errorMsg)
        }else {
            showResultsDialog(type, "")
        }

    }

    /**
     * Reports listid, amount, purchase token, first SKU and order id to the server. Consumption
     * starts only after the server answers with success or code 200047. With check true, failures
     * and login-required produce no dialog and no endOrderCreate.
     */
    private fun googlePayVerify(purchase: Purchase, amount: String, check: Boolean) {
        ApiProxy.googlePayVerify(
            context,
            listid,
            amount,
            purchase.purchaseToken,
            purchase.skus[0],
            purchase.orderId,
            object : RequestListener<BaseJsonResponse> {
                override fun onSuccess(resp: BaseJsonResponse) {
                    billingManager.consumeAsync(purchase, check)
                }

                override fun onLoginRequired() {
                    // 登录校验
                    if (!check){
                        listener.endOrderCreate()
                    }
                }

                override fun onFailed(code: Int, message: String) {
                    Log.e(TAG, "googlePayVerify==onFailed, code:$code, message:$message")

                    // A negative code shows dialog 6 rather than a message. Server code 200047
                    // consumes the purchase just as success does, and any other code shows its
                    // message as dialog 7.
                    if (code < 0) {
                        if (!check){
                            showResultsDialog(6, "")
                        }
                    } else {
                        if (code == 200047) {
                            billingManager.consumeAsync(purchase, check)
                        } else {
                            if (!check){
                                showResultsDialog(7, message)
                            }
                        }
                    }
                }
            })
    }

    /**
     * Links the Google order number to listid on the server. Only after that succeeds is the
     * purchase stored and then acknowledged or verified; a failure shows dialog 3 and nothing
     * acknowledges the purchase on this path.
     */
    private fun googlePayBindOrder(purchase: Purchase, listid: String, googleOrderNo: String) {
        ApiProxy.googlePayBindOrder(context, listid, googleOrderNo, object : RequestListener<BaseJsonResponse> {
            override fun onSuccess(resp: BaseJsonResponse) {
                Log.e(TAG, "googlePayBindOrder==onServerHandleSuccess")
                // Stored so that onAcknowledgePurchaseResponse can verify this purchase once
                // acknowledgement succeeds.
                this@GooglePayHelper.purchase = purchase
                if (!purchase.isAcknowledged) {
                    billingManager.acknowledgePurchase(purchase)
                }else{
                    googlePayVerify(purchase, payAmt, false)
                }
            }

            // Here a login requirement calls loginExpired, while googlePayVerify instead ends
            // order creation.
            override fun onLoginRequired() {
                // 登录校验
                listener.loginExpired()
            }

            override fun onFailed(code: Int, message: String) {
                Log.e(TAG, "googlePayBindOrder==onError")
                showResultsDialog(3, "")
            }
        })
    }

    companion object {
        private const val TAG = "PayHelper"
    }
}
