/*
 * Runs a daily sign-in entry inside an activity. Clicking the entry either sends the sign request
 * or brings a tucked tag back into view. The entry switches between an unsigned look (animated GIF
 * and description) and a signed look. While signed, it checks every minute for a change of day and
 * then calls updateListener. The nested holder slides the signed tag partly aside three seconds
 * after it is shown. entryView and hideHolder are shared state, and the holder can only be built
 * after init has assigned entryView.
 */
package com.ft.login.activity.helper

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ft.login.R
import com.ft.login.activity.usercenter.SwitchAccountActivity
import com.ft.login.activity.usercenter.UserCenterActivity
import com.ft.login.api.ApiProxy
import com.ft.login.base.BaseActivity
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.UserInfoBean
import com.ft.login.utils.DateUtil
import com.github.shadowsocks.utils.DensityUtil
import com.github.shadowsocks.utils.ToastUtils

class DailySignHelper(val activity: BaseActivity, val viewId: Int, val updateListener: (()->Unit)? = null, ) {
    private var signedView: ImageView?=null
    private var descriptionView: View?=null
    private var entryView: View?=null
    private var animationView: View?=null
    private var hideHolder: DisableTagViewHolder?=null
    /**
     * Reference time for dayChangeCheck. It starts at construction, so the first check compares
     * against the moment the helper was built.
     */
    private var lastUpdateTime=System.currentTimeMillis()

    init {
        // The view found by viewId is expected to contain iv_sign, ll_sign_description, iv_signed
        // and tv_send.
        val view=activity.findViewById<View>(viewId)
        val iv=view.findViewById<ImageView>(R.id.iv_sign)
        Glide.with(activity)
            .asGif()
            .load(R.raw.tag_sign_gif)
            .into(iv)
        animationView=iv
        descriptionView= view.findViewById(R.id.ll_sign_description)
        signedView=view.findViewById(R.id.iv_signed)
        val tv=view.findViewById<TextView>(R.id.tv_send)
        // The extra text is shown only when ConfigsHelper returns a non-empty string; otherwise it
        // takes no space (GONE).
        val signText=ConfigsHelper.getSignText()
        if (signText.isNotEmpty()){
            tv.visibility=View.VISIBLE
            tv.text=signText
        }else{
            tv.visibility=View.GONE
        }
        view.setOnClickListener {
            // The entry is hidden when signing is closed, and the click goes no further.
            if (!ApiProxy.canSign){
                //签到功能已经关闭
                entryView?.visibility=View.GONE
                return@setOnClickListener
            }
            if (!ApiProxy.hasSign){
                // The entry switches to the signed look once the sign succeeds.
                doDailySign(activity)
            }else{
                //签到框隐藏了显示出来
                getHideHolder().showTagViewWithAnimation()
            }
        }
        entryView=view
    }

    /**
     *获取隐藏签到的框框，可显示出来
     */
    private fun getHideHolder()= hideHolder ?: DisableTagViewHolder(entryView!!).also { hideHolder=it }

    /**
     * Brings the entry in line with ApiProxy.canSign and hasSign. When signing is allowed,
     * updateEnable also starts or stops the minute poll.
     */
    fun manageEntry(){
        entryView?.visibility=if (ApiProxy.canSign){
            updateEnable()
            View.VISIBLE
        }else{
            View.GONE
        }
    }

    /**
     * 定时检查是否跨天，跨天时通知刷新签到状态
     */
    val dayChangeCheck:Runnable=Runnable {
        // Compares the calendar dates of the current and previous runs. For example, a last run at
        // 23:59:30 and a run now at 00:00:30 fall on different dates, so the listener fires. The
        // runnable then re-posts itself through checkUpdate, so it repeats every minute until it
        // is removed.
        val time=System.currentTimeMillis()
        if (!DateUtil.isSameDate(time,lastUpdateTime)){//跨天
            updateListener?.invoke()
        }
        lastUpdateTime=time
        checkUpdate()
    }

    /**
     * Non-VIP users get a toast, the entry is hidden, and no request is sent. On success,
     * showDisable schedules the three-second tuck, and the following
     * showTagViewWithAnimation(false) cancels it, so the tag stays fully visible after user center
     * opens. Every callback ends the progress indicator.
     */
    fun doDailySign(activity: BaseActivity){
        //检查是否过期
        if (!ApiProxy.isVip()){
            ToastUtils.showShort(R.string.vip_expired)
            entryView?.visibility=View.GONE
            return
        }
        activity.showProgress()
        ApiProxy.dailySign(activity,object : ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>> {
            override fun onSuccess(info: BaseDataResponse<UserInfoBean>) {
                activity.endProgress()
                showDisable()
                UserCenterActivity.launch(activity,true)
                getHideHolder().showTagViewWithAnimation(false)
            }

            override fun onFailed(code: Int, message: String) {
                activity.endProgress()
                ToastUtils.showShort(message)
            }
            override fun onLoginRequired() {
                activity.endProgress()
                SwitchAccountActivity.launchLogin(activity)
            }
        })
    }

    /**
     * A pending poll is always cancelled first. It is re-posted only in the signed state, since
     * the day check only matters after signing.
     */
    private fun updateEnable(){
        entryView?.removeCallbacks(dayChangeCheck)
        if (ApiProxy.hasSign){//已经签到了
            showDisable()
            checkUpdate()
        }else{
            showEnable()
            entryView?.removeCallbacks(dayChangeCheck)
        }
    }

    private fun showDisable(){
        animationView?.visibility =View.GONE
        descriptionView?.visibility =View.GONE
        signedView?.setImageResource(R.mipmap.tag_sign_disable)
        getHideHolder().hide()
    }

    private fun showEnable(){
        // The safe call acts only if the holder already exists. It returns the tag to full view
        // and cancels any pending tuck.
        hideHolder?.showTagViewWithAnimation(false)
        animationView?.visibility =View.VISIBLE
        descriptionView?.visibility =View.VISIBLE
        signedView?.setImageResource(R.mipmap.tag_sign_normal)
    }

    private fun checkUpdate(){
        entryView?.removeCallbacks(dayChangeCheck)
        // 1000*60 ms is one minute. Removing the callback first keeps at most one pending check.
        entryView?.postDelayed(dayChangeCheck,1000*60)
    }

    /**
     * Tracks whether the tag is fully shown (disableShowing true) or tucked aside. It starts true,
     * so the first showTagViewWithAnimation call only schedules (or, with hide false, cancels) the
     * slide-out instead of animating in.
     */
    class DisableTagViewHolder(val view: View) {
        private var disableShowing=true
        /**
         * 37 dp converted to pixels; this is how far right the tag slides when tucked.
         */
        private val movePath = DensityUtil.dp2px(view.context, 37)
        private val animatorTime = 300L

        /**
         * When the tag is already shown, this only restarts the three-second timer, or with hide
         * false cancels it. When it is
         * tucked, it animates back to translationX 0 and alpha 1; with hide true it also schedules
         * the slide-out again, and with hide false it stays visible.
         */
        fun showTagViewWithAnimation(hide: Boolean = true) {
            if (disableShowing){
                if (hide) hide() else view.removeCallbacks(delayHide)
                return
            }
            // Animates from the current translationX and alpha, so it also starts correctly
            // partway through a tuck.
            val startX = view.translationX
            val move1 = ObjectAnimator.ofFloat(view, "translationX", startX, 0f)
            move1.duration = animatorTime
            val startAlpha = view.alpha
            val alpha1 = ObjectAnimator.ofFloat(view, "alpha", startAlpha, 1f)
            alpha1.duration = animatorTime

            val set = AnimatorSet()
            set.playTogether(move1, alpha1)
            set.start()

            if (hide){
                // The flag is set before scheduling, so later calls made while the tag is shown
                // only restart the timer.
                disableShowing = true
                hide()
            }else{
                //取消默认延迟隐藏
                view.removeCallbacks(delayHide)
            }
        }

        /**
         * Removing before posting means repeated calls push the tuck back by three seconds each
         * time, rather than queueing several.
         */
        fun hide(){
            //三秒后收缩
            view .removeCallbacks(delayHide)
            view .postDelayed(delayHide,1000*3)
        }
        private fun hideTagViewWithAnimation() {
            val startX = view.translationX
            // Tucks the tag by movePath at alpha 0.7. Clearing the flag afterwards makes the next
            // show call animate the tag back.
            val move1 = ObjectAnimator.ofFloat(view, "translationX", startX, movePath.toFloat())
            move1.duration = animatorTime
            val startAlpha = view.alpha
            val alpha1 = ObjectAnimator.ofFloat(view, "alpha", startAlpha, 0.7f)
            alpha1.duration = animatorTime

            val set = AnimatorSet()
            set.playTogether(move1, alpha1)
            set.start()
            disableShowing = false
        }


        /**
         * removeCallbacks and postDelayed both use this single Runnable instance, which is what
         * lets a pending tuck be cancelled.
         */
        val delayHide=Runnable {
            hideTagViewWithAnimation()
        }
    }
}
