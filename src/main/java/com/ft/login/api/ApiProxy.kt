/*
 * Wraps the app's backend HTTP API as a singleton that posts signed form requests, decodes replies
 * with Gson and keeps the signed-in user's session. Each public call builds a param map and hands
 * it to post, which builds the request with buildRequest (common device params, a sign field and
 * the stored Authorization token) and enqueues it with a RequestCallback. The OkHttp interceptor
 * copies each successful body into an X-Body header. On a token error for an account without a
 * password, it runs an auto-login and retries the request once. RequestCallback then runs on the
 * main thread, stores any new token or user info, and routes the result to the listener. init must
 * run first so the saved session is loaded and later updates can be persisted.
 */
package com.ft.login.api

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import com.ft.login.BuildConfig
import com.ft.login.R
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.BaseJsonResponse
import com.ft.login.bean.ConfigResponse
import com.ft.login.bean.ConnectNodeResponse
import com.ft.login.bean.CouponResponse
import com.ft.login.bean.CreateOrderResponse
import com.ft.login.bean.GetNoticeData
import com.ft.login.bean.LoginDeviceInfoData
import com.ft.login.bean.OrderData
import com.ft.login.bean.PayOrderData
import com.ft.login.bean.RefreshNodeData
import com.ft.login.bean.ServerInfoData
import com.ft.login.bean.SetMealResponse
import com.ft.login.bean.UserInfoBean
import com.ft.login.utils.DateUtil
import com.ft.login.utils.UdidHelper
import com.github.shadowsocks.database.DatabaseManager
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.MD5Utils
import com.github.shadowsocks.utils.StringUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds process-wide mutable state (userInfo, accessToken, context); the user getters below derive
 * from userInfo, so they change as soon as updateUserInfo merges new data.
 */
object ApiProxy {
    /**
     * Called back on the main thread, because RequestCallback posts every outcome to the
     * main-looper handler.
     */
    interface RequestListener<T : BaseJsonResponse> {
        fun onSuccess(resp: T)
        fun onFailed(code: Int, message: String)
        fun onLoginRequired()
    }

    /**
     * Status codes treated as an invalid access token: intercept clears the token and may
     * auto-login, and RequestCallback maps them to onLoginRequired instead of onFailed.
     */
    private val TOKEN_ERRORS = arrayOf(200005, 200012, 200013, 200014, 200015, 200016, 200021)

    /**
     * Bridges OkHttp's background callback to the main thread; clazz is a full generic Type so
     * Gson can build nested results such as BaseDataResponse<List<OrderData>>.
     */
    internal class RequestCallback<T : BaseJsonResponse>(
        private val handler: Handler,
        private val listener: RequestListener<T>,
        private val clazz: Type
    ) : Callback {
        override fun onResponse(call: Call, response: Response) {
            LogUtil.d("cc_test","url request: ${call.request().url()}, response: ${response}, ${response.header(X_BODY)}")
            // intercept already read the body stream and copied its text into the X-Body header,
            // so the body is closed here and only headers are used below.
            response.body()?.close()
            handler.post {
                try {
                    // A returned Authorization header, such as the one on intercept's retried
                    // request, replaces the stored token before the listener runs.
                    response.header(AUTHORIZATION)?.let {
                        accessToken.set(it)
                    }
                    val gson = Gson()
                    // X-User-Info is only added by intercept after a successful auto-login; it
                    // holds the URL-encoded data object of that login reply.
                    response.header(X_USER_INFO)?.let { userInfoStr ->
                        val userInfo: UserInfoBean? = userInfoStr.let {
                            gson.fromJson<UserInfoBean?>(
                                Uri.decode(it),
                                object : TypeToken<UserInfoBean?>() {}.type
                            )
                        }
                        userInfo?.let { updateUserInfo(userInfo) }
                    }
                    // The token and user info above are applied even for cancelled calls; only the
                    // listener calls are skipped.
                    if (!call.isCanceled) {
                        if (response.isSuccessful) {
                            // X-Body exists only when intercept saw a successful HTTP status; if
                            // the header is missing or the JSON decodes to null, base is null and
                            // the INVALID failure is reported.
                            val base = response.header(X_BODY)?.let {
                                gson.fromJson<T>(Uri.decode(it), clazz)
                            }
                            if (base != null) {
                                val code = base.status_code
                                if (code == 200) {
                                    // Paths in USER_INFO_REQUESTS are marked with
                                    // X-User-Info-Request: true. For those, the same body is
                                    // decoded again as BaseDataResponse<UserInfoBean>, and its
                                    // data is merged into userInfo before the listener sees the
                                    // result.
                                    if (call.request().header(X_USER_INFO_REQUEST) == "true") {
                                        val userInfo: BaseDataResponse<UserInfoBean>? =
                                            response.header(X_BODY)?.let {
                                                gson.fromJson(
                                                    Uri.decode(it),
                                                    object : TypeToken<BaseDataResponse<UserInfoBean>?>() {}.type
                                                )
                                            }
                                        userInfo?.data?.let { updateUserInfo(it) }
                                    }
                                    listener.onSuccess(base)
                                } else {
                                    // For example, status_code 200012 leads to onLoginRequired,
                                    // while an unlisted code such as 500 goes to onFailed with the
                                    // server's message.
                                    if (TOKEN_ERRORS.contains(code))
                                        listener.onLoginRequired()
                                    else listener.onFailed(code, base.message)
                                }
                            } else listener.onFailed(ApiProxy.INVALID, "Invalid Response")
                        } else listener.onFailed(ApiProxy.SERVER_ERROR, "Server Error")
                    }
                } catch (ex: Exception) {
                    // Gson syntax errors and any other exception thrown above, including one
                    // thrown from the listener itself, are reported as SERVER_ERROR.
                    listener.onFailed(ApiProxy.SERVER_ERROR, "Server Protocol Error")
                    LogUtil.e(TAG, "onResponse: exception ${ex.message}")
                }
            }
        }

        // Handles IOExceptions such as network errors, including those raised by chain.proceed
        // inside intercept. They are reported as EXCEPTION with a localized message, or an empty
        // one if init was never called.
        override fun onFailure(call: Call, e: IOException) {
            handler.post {
                if (!call.isCanceled) {
                    LogUtil.e(TAG, "on failure, message: ${e.message ?: ""}")
                    listener.onFailed(
                        ApiProxy.EXCEPTION,
                        context?.getString(R.string.request_failed) ?: ""
                    )
                }
            }
        }
    }

    /**
     * Stores the application context rather than the caller's, for strings and saving, and
     * restores the saved session via load; call it before any request.
     */
    fun init(context: Context) {
        this.context = context.applicationContext
        load(context)
    }

    /**
     * The password is sent only as its MD5 hash; because LOGIN is in USER_INFO_REQUESTS, a
     * successful reply also updates the stored userInfo.
     */
    fun login(
        context: Context,
        account: String,
        password: String,
        listener: RequestListener<BaseDataResponse<UserInfoBean>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["account"] = account
        params["password"] = MD5Utils.md5(password)
        return post(context, LOGIN, params, listener,
            object : TypeToken<BaseDataResponse<UserInfoBean>>() {}.type)
    }

    fun getUserInfo(
        context: Context,
        listener: RequestListener<BaseDataResponse<UserInfoBean>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        return post(context, USER_INFO, params, listener,
            object : TypeToken<BaseDataResponse<UserInfoBean>>() {}.type)
    }

    /**
     * A null or empty password or inviter code is left out of the form rather than sent blank.
     */
    fun bindEmail(
        context: Context,
        email: String,
        password: String?,
        inviterCode: String?,
        listener: RequestListener<BaseDataResponse<UserInfoBean>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["email"] = email
        password?.let { if (it.isNotEmpty()) params["password"] = MD5Utils.md5(it) }
        inviterCode?.let { if (it.isNotEmpty()) params["inviter"] = it }
        return post(context, BIND_EMAIL, params, listener,
            object : TypeToken<BaseDataResponse<UserInfoBean>>() {}.type)
    }

    fun bindInviterCode(
        context: Context,
        inviterCode: String,
        listener: RequestListener<BaseDataResponse<UserInfoBean>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["inviter"] = inviterCode
        return post(context, BIND_INVITER_CODE, params, listener,
            object : TypeToken<BaseDataResponse<UserInfoBean>>() {}.type)
    }

    /**
     * A null old password omits the field; unlike in bindEmail, an empty string is still hashed
     * and sent.
     */
    fun resetPassword(
        context: Context,
        newPassword: String,
        password: String?,
        listener: RequestListener<BaseDataResponse<UserInfoBean>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["new_password"] = MD5Utils.md5(newPassword)
        password?.let { params["password"] = MD5Utils.md5(it) }
        return post(context, RESET_PASSWORD, params, listener,
            object : TypeToken<BaseDataResponse<UserInfoBean>>() {}.type)
    }

    /**
     * Posts to the verify_codes path; the reply is read as a plain BaseJsonResponse, so only
     * status_code and message are used.
     */
    fun forgotPassword(
        context: Context,
        email: String,
        listener: RequestListener<BaseJsonResponse>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["email"] = email
        return post(context, FORGOT_PASSWORD, params, listener, BaseJsonResponse::class.java)
    }

    fun resetPasswordByEmail(
        context: Context,
        email: String,
        code: String,
        newPassword: String,
        listener: RequestListener<BaseDataResponse<UserInfoBean>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["email"] = email
        params["verify_code"] = code
        params["new_password"] = MD5Utils.md5(newPassword)
        return post(context, RESET_PASSWORD_BY_EMAIL, params, listener,
            object : TypeToken<BaseDataResponse<UserInfoBean>>() {}.type)
    }

    /**
     * userId is -1 when no user is known, and that -1 is still sent as user_id.
     */
    fun getDomesticServer(
        context: Context,
        listener: RequestListener<BaseDataResponse<List<ServerInfoData>>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        return post(context, NODE_SERVER, params, listener,
            object : TypeToken<BaseDataResponse<List<ServerInfoData>>>() {}.type)
    }

    fun connectNode(
        context: Context,
        serverId: Int,
        listener: RequestListener<BaseDataResponse<ConnectNodeResponse>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        params["server_id"] = serverId
        return post(context, CONNECT_NODE, params, listener,
            object : TypeToken<BaseDataResponse<ConnectNodeResponse>>() {}.type)
    }

    /**
     * gift_start_coupon_id and setmeal_id are added only when non-null; oper_type is always sent.
     */
    fun getCoupon(
        context: Context,
        operType: Int,
        startId: String?,
        setMealId: Int?,
        listener: RequestListener<CouponResponse>
    ): Call {
        val params = mutableMapOf<String, Any>()
        startId?.let { params["gift_start_coupon_id"] = it }
        setMealId?.let { params["setmeal_id"] = it }
        params["oper_type"] = operType
        return post(context, COUPONS, params, listener, CouponResponse::class.java)
    }

    fun getOrderList(
        context: Context,
        listener: RequestListener<BaseDataResponse<List<OrderData>>>
    ): Call {
        // oper_type is fixed to 2 for this list.
        val params = mutableMapOf<String, Any>()
        params["oper_type"] = 2
        return post(context, MY_ORDER, params, listener,
            object : TypeToken<BaseDataResponse<List<OrderData>>>() {}.type)
    }

    fun cancelOrder(
        context: Context,
        orderId: Int,
        listener: RequestListener<BaseJsonResponse>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["id"] = orderId
        return post(context, CANCEL_ORDER, params, listener, BaseJsonResponse::class.java)
    }

    fun getSetMeal(
        context: Context,
        listener: RequestListener<SetMealResponse>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        return post(context, SET_MEAL, params, listener, SetMealResponse::class.java)
    }

    /**
     * scene is fixed to 1, the price string is passed through unformatted, and coupon_id is sent
     * only when non-null.
     */
    fun createOrder(
        context: Context,
        setMealId: Int,
        price: String,
        payChannel: String,
        couponId: Int?,
        listener: RequestListener<CreateOrderResponse>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        params["setmeal_id"] = setMealId
        params["pay_amt"] = price
        params["scene"] = 1
        params["out_channel"] = payChannel
        couponId?.let {
            params["coupon_id"] = it
        }
        return post(context, PAY_APPLY, params, listener, CreateOrderResponse::class.java)
    }

    /**
     * listid is omitted when null; the purchase token, product id, price and Google order number
     * are passed through unchanged.
     */
    fun googlePayVerify(
        context: Context,
        listId: String?,
        price: String,
        purchaseToken: String,
        productId: String,
        orderNum: String,
        listener: RequestListener<BaseJsonResponse>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        listId?.let {
            params["listid"] = it
        }
        params["purchase_token"] = purchaseToken
        params["product_id"] = productId
        params["pay_amt"] = price
        params["google_order_no"] = orderNum
        return post(context, GOOGLE_PAY_VERIFY, params, listener, BaseJsonResponse::class.java)
    }

    fun googlePayBindOrder(
        context: Context,
        listId: String?,
        orderNum: String,
        listener: RequestListener<BaseJsonResponse>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        listId?.let {
            params["listid"] = it
        }
        params["google_order_no"] = orderNum
        return post(context, GOOGLE_PAY_BIND_ORDER, params, listener, BaseJsonResponse::class.java)
    }

    fun getLoginDevices(
        context: Context,
        listener: RequestListener<BaseDataResponse<List<LoginDeviceInfoData>>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        return post(context, GET_LOGIN_DEVICES, params, listener,
            object : TypeToken<BaseDataResponse<List<LoginDeviceInfoData>>>() {}.type)
    }

    fun getConfig(
        context: Context,
        listener: RequestListener<BaseDataResponse<ConfigResponse>>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        return post(
            context, CONFIG, params, listener,
            object : TypeToken<BaseDataResponse<ConfigResponse>>() {}.type
        )
    }

    fun getNotice(
        context: Context,
        noticeType: Int,
        listener: RequestListener<BaseDataResponse<List<GetNoticeData>>>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        params["notice_type"] = noticeType
        return post(context, GET_NOTICE, params, listener,
            object : TypeToken<BaseDataResponse<List<GetNoticeData>>>() {}.type)
    }

    fun refreshNode(
        context: Context,
        serverId: Int,
        listener: RequestListener<BaseDataResponse<RefreshNodeData>>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        params["server_id"] = serverId
        return post(context, REFRESH_NODE, params, listener,
            object : TypeToken<BaseDataResponse<RefreshNodeData>>() {}.type)
    }

    fun getOrder(
        context: Context,
        listId: String,
        listener: RequestListener<BaseDataResponse<PayOrderData>>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        params["listid"] = listId
        return post(context, GET_ORDER, params, listener,
            object : TypeToken<BaseDataResponse<PayOrderData>>() {}.type)
    }

    /**
     * The image field holds only the given file name and is added only when it is non-empty; no
     * file content is sent by this call.
     */
    fun commitFeedback(
        context: Context,
        feedbackType: Int,
        advise: String,
        contact: String,
        fileName: String?,
        listener: RequestListener<BaseJsonResponse>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = userId
        params["type"] = feedbackType
        params["advise"] = advise
        params["contact"] = contact
        if (fileName != null && fileName.isNotEmpty())
            params["image"] = fileName
        return post(context, FEEDBACK_COMMIT, params, listener, BaseJsonResponse::class.java)
    }

    /**
     * Unlike connectNode and refreshNode, this sends no user_id, only server_id and status plus
     * the common params and token.
     */
    fun reportConnectionState(
        context: Context,
        serverId: Int,
        status: Int,
        listener: RequestListener<BaseJsonResponse>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["server_id"] = serverId
        params["status"] = status
        return post(context, REPORT_CONNECTION_STATE, params, listener, BaseJsonResponse::class.java)
    }

    fun dailySign(
        context: Context,
        listener: RequestListener<BaseDataResponse<UserInfoBean>>,
    ): Call {
        val params = mutableMapOf<String, Any>()
        return post(context, SIGN, params, listener,
            object : TypeToken<BaseDataResponse<UserInfoBean>>() {}.type)
    }

    /**
     * Cancels every queued or running call whose tag is a WeakReference to this exact context, as
     * set by post. Cancelled calls still reach RequestCallback, but their listener calls are
     * skipped.
     */
    fun cancelAll(context: Context) {
        val cancel: (Call) -> Unit = { call ->
            val ref = call.request().tag() as WeakReference<*>
            if (ref.get() == context) {
                call.cancel()
            }
        }
        for (call in client.dispatcher().queuedCalls()) {
            cancel(call)
        }
        for (call in client.dispatcher().runningCalls()) {
            cancel(call)
        }
    }

    /**
     * These getters read the shared userInfo on every access and fall back to -1 for ids, empty
     * strings or false when a field is null.
     */
    val userId: Long get() = userInfo.id ?: -1
    /**
     * A missing or negative digital_id gives an empty string, while 0 still becomes "0".
     */
    val digitalId: String get() = userInfo.digital_id?.let { if (it >= 0) it.toString() else null } ?: ""
    val email: String get() = userInfo.email ?: ""
    val shareUrl: String get() = userInfo.share_url ?: ""
    val telegramUrl: String get() = userInfo.telegram_url ?: ""
    val welfareNet: String get() = userInfo.welfare_net ?: ""

    val isPasswordSet: Boolean get() = userInfo.pwd_set ?: false

    /**
     * Only level 2 counts, and only while DateUtil.isExpired reports setmeal_expired_at as not
     * past; a missing date is passed as an empty string.
     */
    fun isVip(): Boolean {
            return when (userInfo.level) {
                2 -> DateUtil.isExpired(userInfo.setmeal_expired_at ?: "").not()
                else -> false
            }
        }


    val payTimes: Int get() = userInfo.pay_times ?: 0

    /**
     * setmeal_expired_at in unix seconds, or 0 if it is missing or unparseable.
     */
    val vipExpiredAt: Long get() = parseDateTime(userInfo.setmeal_expired_at ?: "")
    /**
     * The value from DateUtil is divided by 1000 and clamped at 0, so a past expiry gives 0 rather
     * than a negative count.
     */
    val vipDurationLeave: Long get() = (DateUtil.getDurationSinceNow(vipExpiredAt) / 1000).coerceAtLeast(0)

    /**
     * Uses expiredAt, the later of the VIP and trial expiries, which is 0 when neither date
     * parses.
     */
    fun hasExpired(): Boolean = DateUtil.getDurationSinceNow(expiredAt) <= 0L

    /**
     * Trial is allowed when no trial expiry is known (0) or when DateUtil reports time remaining
     * before it.
     */
    fun canTry(): Boolean {
        val trialExpiredAt: Long = trialExpiredAt
        return trialExpiredAt <= 0L || DateUtil.getDurationSinceNow(trialExpiredAt) > 0
    }

    val inviteCode: String get() = userInfo.invite_code ?: ""
    val inviter: String get() = userInfo.inviter ?: ""
    val shareInvite: String get() = userInfo.share_inviter ?: ""

    val inviterId: Long get() = userInfo.inviter_id ?: -1

    // return unix seconds
    val trialExpiredAt: Long get() = parseDateTime(userInfo.expired_at ?: "")

    // return unix seconds
    val expiredAt: Long get() {
        // The VIP expiry wins only when it is set and later than the trial expiry. For example,
        // VIP 500 and trial 300 give 500, VIP 200 and trial 300 give 300, and VIP 0 always gives
        // the trial value.
        val vipExpiredAt: Long = vipExpiredAt
        val trialExpiredAt = trialExpiredAt
        return if (vipExpiredAt > 0 && vipExpiredAt > trialExpiredAt)
            vipExpiredAt
        else
            trialExpiredAt
    }

    val liveDuration: Long get() = userInfo.live_duration ?: 0L

    // return unix seconds
    val createdAt: Long get() = parseDateTime(userInfo.created_at ?: "")

    val canSign: Boolean get() = userInfo.can_sign ?: false
    val hasSign: Boolean get() = userInfo.has_sign ?: false

    /**
     * Prefers a non-empty email, then a positive digital_id as text; returns null when neither
     * exists, so callers must handle that case.
     */
    val accountName: String? get() {
        (userInfo.email ?: "").let { if (it.isNotEmpty()) return it }
        (userInfo.digital_id ?: -1L).let { if (it > 0) return it.toString() }
        return null
    }

    /**
     * An empty string means no token, in which case buildRequest sends no Authorization header.
     */
    val token: String get() = accessToken.get()

    private const val AUTHORIZATION = "Authorization"
    private const val X_USER_INFO = "X-User-Info"
    private const val X_USER_INFO_REQUEST = "X-User-Info-Request"
    /**
     * X_BODY carries the URL-encoded body text from intercept to RequestCallback;
     * X_USER_INFO_REQUEST marks requests whose reply should update userInfo.
     */
    private const val X_BODY = "X-Body"

    /**
     * Paths are appended to baseUri, so LOGIN becomes <server>/api/v2/users/login.
     */
    private const val LOGIN = "users/login"
    private const val USER_INFO = "users/info"
    private const val BIND_EMAIL = "users/email"
    private const val BIND_INVITER_CODE = "users/inviter"
    private const val RESET_PASSWORD = "users/password"
    private const val FORGOT_PASSWORD = "verify_codes"
    private const val RESET_PASSWORD_BY_EMAIL = "users/retrieve_password"
    private const val COUPONS = "users/coupons"
    private const val MY_ORDER = "orders"
    private const val CANCEL_ORDER = "orders/cancel"
    private const val SET_MEAL = "set_meals"
    private const val PAY_APPLY = "pay_apply"

    private const val NODE_SERVER = "get_node_server"
    private const val CONNECT_NODE = "connect_node"
    private const val REFRESH_NODE = "refresh_node"
    private const val CONFIG = "configs"
    private const val GET_NOTICE = "get_notice"
    private const val FEEDBACK_COMMIT = "feedbacks_commit"
    private const val REPORT_CONNECTION_STATE = "connect_status_report"
    private const val SIGN = "users/sign"
    /**
     * Used only inside intercept to get a fresh token, never through post.
     */
    private const val AUTO_LOGIN = "users/auto_login"

    private const val GET_LOGIN_DEVICES = "users/devices"
    private const val GOOGLE_PAY_VERIFY = "google_pay_verify"
    private const val GOOGLE_PAY_BIND_ORDER = "google_pay_bind_order"
    private const val GET_ORDER = "get_order"

    /**
     * RequestCallback merges the data of successful replies on these paths into userInfo, so any
     * path added here must reply in the BaseDataResponse<UserInfoBean> shape.
     */
    private val USER_INFO_REQUESTS = arrayOf(
        LOGIN, BIND_EMAIL, BIND_INVITER_CODE, RESET_PASSWORD,
        USER_INFO, CONNECT_NODE, SIGN
    )

    /**
     * All paths go under api/v2 of the server named by the app.server system property, or the
     * built-in default when the property is unset.
     */
    private val baseUri = Uri.withAppendedPath(Uri.parse(System.getProperty("app.server") ?: "https://api.backend.example"), "api/v2")
    /**
     * Every enqueued call passes through intercept. Requests that intercept itself sends with
     * chain.proceed continue down the chain and are not intercepted again.
     */
    private var client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain -> intercept(chain) })
        .build()
    /**
     * Set by init to the application context; used for strings in onFailure and for saving in
     * updateUserInfo.
     */
    @SuppressLint("StaticFieldLeak")
    private var context: Context? = null
    /**
     * Main-looper handler given to every RequestCallback, so all listener calls happen on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The one user record; the shown code changes it only in place (updateFrom or field writes),
     * never by reassignment.
     */
    private var userInfo = UserInfoBean()
    /**
     * Written from OkHttp threads in intercept and from the main thread in RequestCallback and
     * load, hence the AtomicReference.
     */
    private var accessToken: AtomicReference<String> = AtomicReference("")

    private const val TAG = "ApiProxy"

    /**
     * Being inline and reified lets plain classes default clazz to T::class.java, while generic
     * replies pass a TypeToken type. The WeakReference tag lets cancelAll match calls to their
     * context without holding it.
     */
    private inline fun <reified T : BaseJsonResponse> post(
        context: Context,
        path: String,
        params: MutableMap<String, Any>,
        listener: RequestListener<T>,
        clazz: Type = T::class.java
    ): Call {
        val call: Call = client.newCall(buildRequest(path, params, WeakReference(context)))
        call.enqueue(RequestCallback(handler, listener, clazz))
        return call
    }

    /**
     * Runs on OkHttp's thread for each call. A 2xx body can be read only once, so it is read here
     * and copied URL-encoded into X-Body. If its JSON status_code is a token error, the token is
     * cleared. A password-less account then auto-logs in and, on a 200 reply with data, the
     * original request is retried once with the new token.
     */
    internal fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        if (response.isSuccessful) {
            val body = response.body()?.string() ?: ""
            // From here the body is consumed; later code must use the X-Body header instead of
            // response.body().
            response = response.newBuilder().addHeader(X_BODY, Uri.encode(body)).build()
            parseJson(body)?.let { obj ->
                val code = obj.optInt("status_code", -1)
                if (TOKEN_ERRORS.contains(code)) {
                    accessToken.set("")
                    // Only accounts without a password are re-authenticated silently; others keep
                    // the cleared token, and RequestCallback reports onLoginRequired.
                    if (!isPasswordSet) {
                        val params = mutableMapOf<String, Any>()
                        // user_id is sent only when positive; otherwise the auto-login carries
                        // just the common params.
                        if (userId > 0) params["user_id"] = userId
                        // The token was cleared just above, so buildRequest adds no Authorization
                        // header to this auto-login.
                        val authResponse = chain.proceed(buildRequest(AUTO_LOGIN, params))
                        if (authResponse.isSuccessful) {
                            val auth = authResponse.header(AUTHORIZATION, null)
                            if (auth != null) {
                                val resp = parseJsonResponse(authResponse)
                                if (resp != null) {
                                    val respCode = resp.optInt("status_code", 0)
                                    val userInfo = resp.optJSONObject("data")
                                    if (respCode == 200) {
                                        if (userInfo != null) {
                                            // The new token is stored before the retry, so
                                            // requests built from now on already carry it.
                                            accessToken.set(auth)
                                            response.body()?.close()
                                            // header() replaces the request's old Authorization
                                            // value rather than adding a second one.
                                            val retried = chain.proceed(
                                                request.newBuilder()
                                                    .header(AUTHORIZATION, auth)
                                                    .build()
                                            )
                                            // The retried reply gets the auto-login data as
                                            // X-User-Info and its own body as X-Body. Its status
                                            // is not checked here, so a retry that fails again
                                            // reaches RequestCallback unchanged.
                                            response = retried.newBuilder()
                                                .addHeader(X_USER_INFO, Uri.encode(userInfo.toString()))
                                                .addHeader(
                                                    X_BODY,
                                                    Uri.encode(retried.body()?.string() ?: "")
                                                )
                                                .build()
                                        }
                                    }
                                }
                            }
                        }
                        // Closes the auto-login body whether or not parseJsonResponse read it.
                        authResponse.body()?.close()
                    }
                }
            }
        }
        return response
    }

    /**
     * Merges into the existing record, then persists it when init has set a context.
     */
    private fun updateUserInfo(info: UserInfoBean) {
        userInfo.updateFrom(info)
        context?.let { save(it) }
    }

    /**
     * The sign covers every field, common ones included, so a param added after this point would
     * not be signed. For example, login's account and password plus the ten common fields give
     * twelve form fields, then sign makes thirteen.
     */
    private fun buildRequest(path: String, params: MutableMap<String, Any>, tag: Any? = null): Request {
        val newParams = appendCommonParams(params)
        val body = FormBody.Builder()
            .apply { newParams.forEach { add(it.key, it.value.toString()) } }
            .add("sign", MD5Utils.sign(StringUtils.getParamSrc(newParams)))
            .build()
        val uri = Uri.withAppendedPath(baseUri, path)
        val builder = Request.Builder()
            .url(uri.toString())
            .post(body)
            .tag(tag)
        val token = accessToken.get()
        if (token != "") builder.addHeader(AUTHORIZATION, token)
        if (USER_INFO_REQUESTS.contains(path)) builder.addHeader(X_USER_INFO_REQUEST, "true")
        return builder.build()
    }

    /**
     * Copies the caller's map so it stays unchanged, and common values override any caller key
     * with the same name. timestamp is unix seconds as a string: 1700000000123 ms becomes
     * "1700000000".
     */
    private fun appendCommonParams(params: MutableMap<String, Any>): MutableMap<String, Any> {
        val mutableParams = params.toMutableMap()
        mutableParams["platform"] = 1
        mutableParams["app_name"] = Constants.APP_NAME
        mutableParams["app_version"] = BuildConfig.VERSION
        mutableParams["device_id"] = UdidHelper.getUdid()
        mutableParams["udid"] = UdidHelper.getUdid()
        mutableParams["channel_type"] = Constants.CHANNEL_TYPE
        mutableParams["device_name"] = Build.MODEL
        mutableParams["vendor"] = Build.BRAND
        mutableParams["extend_source"] = Constants.EXTEND_SOURCE
        mutableParams["timestamp"] = (System.currentTimeMillis() / 1000).toString()
        return mutableParams
    }

    /**
     * Returns null for a missing body, a read error or non-JSON text; reading consumes the body.
     */
    private fun parseJsonResponse(response: Response): JSONObject? {
        var result: JSONObject? = null
        val body = response.body()
        if (body != null) {
            try {
                result = JSONObject(body.string())
            } catch (_: JSONException) {
            } catch (_: IOException) {
            }
        }
        return result
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object.
     */
    private fun parseJson(text: String): JSONObject? {
        var result: JSONObject? = null
        try {
            result = JSONObject(text)
        } catch (_: JSONException) {
        }
        return result
    }

    /**
     * Writes the session to the default SharedPreferences and removes keys whose values are unset,
     * so load treats them as absent. password_set and access_token are kept only while a user id
     * or email exists, and the token is also removed when empty. apply() writes asynchronously.
     */
    private fun save(context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        userId.let {
            if (it > 0) editor.putLong("user_id", it)
            else editor.remove("user_id")
        }
        userInfo.digital_id?.let {
            if (it > 0) editor.putLong("digital_id", it)
            else editor.remove("digital_id")
        }
        email.let {
            if (it.isNotEmpty()) editor.putString("email", it)
            else editor.remove("email")
        }
        isPasswordSet.let {
            if (userId <= 0 && email.isEmpty()) editor.remove("password_set")
            else editor.putBoolean("password_set", it)
        }
        token.let {
            if ((userId <= 0 && email.isEmpty()) || it == "") editor.remove("access_token")
            else editor.putString("access_token", it)
        }
        editor.apply()
    }

    private fun load(context: Context) {
        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        val id = preference.getLong("user_id", -1)
        val accountEmail = preference.getString("email", "") ?: ""
        // With neither a saved id nor an email, the session comes from the account database
        // instead.
        if (id <= 0 && accountEmail.isEmpty()) {
            loadFromDB(context)
        } else {
            if (id > 0)
                userInfo.id = id
            accessToken.set(preference.getString("access_token", ""))
            // digital_id becomes -1 when absent, which digitalId and accountName treat as no id.
            userInfo.digital_id = preference.getLong("digital_id", -1)
            userInfo.email = accountEmail
            userInfo.pwd_set = preference.getBoolean("password_set", false)
        }
    }

    /**
     * Takes the first stored account, uses its user_id value as the email, marks the password as
     * set, then saves so later loads read preferences.
     */
    private fun loadFromDB(context: Context) {
        val list = DatabaseManager.accountManager.currentAccountAll
        if (!list.isNullOrEmpty()) {
            val account = list[0]
            userInfo.email = account.user_id
            userInfo.pwd_set = true
            accessToken.set(account.access_token)
            save(context)
        }
    }

    /**
     * Converts DateUtil's parsed date to unix seconds; an empty or unparseable string gives 0,
     * which callers treat as unset.
     */
    private fun parseDateTime(dt: String): Long {
        val time = DateUtil.parseTime(dt)
        return if (time != null) time.time / 1000 else 0L
    }
    /**
     * Negative codes passed to onFailed for failures not reported by the server: INVALID for an
     * undecodable body, SERVER_ERROR for a non-2xx status or a parse error, and EXCEPTION for a
     * network failure.
     */
    const val INVALID = -1
    const val SERVER_ERROR = -2
    const val EXCEPTION = -3
}
