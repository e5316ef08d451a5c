/*
 * Shows a full-screen floating panel that counts a clock-style HH:mm:ss readout up to the VIP
 * expiry time, then animates the panel away and closes. show() sizes the window and, after a
 * delay, reveals the hidden panel and plays its entry animation. The end of that animation starts
 * the count from the expiry minus the configured sign duration. changeText keeps rescheduling
 * itself on the description view's queue until it reaches the expiry, after which the exit
 * animation's end dismisses the dialog. Tapping the background dismisses it at any time.
 */
package com.ft.login.dialog

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager.LayoutParams
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import com.ft.login.R
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.api.ApiProxy
import com.ft.login.utils.DateUtil
import kotlin.jvm.JvmOverloads

class AddTimeDialog @JvmOverloads constructor(val activity: Activity): BaseDialog(activity, R.style.FloatDialog){

    internal var descriptionTextView: TextView? = null
    private var floatView: FrameLayout? = null

    private var hourTextView: TextView? = null
    private var minuteTextView: TextView? = null
    private var secondTextView: TextView? = null

    /**
     * This must stay below the property declarations, because Kotlin runs initializers in textual
     * order and null initializers placed after loadView would wipe the views it just found.
     */
    init {
        loadView()
    }

    override val layoutId: Int
        get() = R.layout.layout_time_counting

    override fun initViews(view: View) {
        floatView = view.findViewById(R.id.float_view)
        if (floatView != null) {
            // The panel stays invisible until show() reveals it right before the entry animation,
            // so it never appears before animating in.
            floatView!!.visibility = View.INVISIBLE
        }
        descriptionTextView = view.findViewById(R.id.tv_description)
        hourTextView = view.findViewById(R.id.tv_hour)
        minuteTextView = view.findViewById(R.id.tv_min)
        secondTextView = view.findViewById(R.id.tv_sec)

        if (descriptionTextView != null) {
            descriptionTextView!!.text = ConfigsHelper.getSignText()
        }
        findViewById<View>(R.id.bg).setOnClickListener { dismiss() }

    }

    override fun show() {
        super.show()
        updateWindowParams()
        if (descriptionTextView != null) {
            // The description view only serves as a handler for delays; if it is missing, the
            // panel never appears and no count runs.
            descriptionTextView!!.postDelayed({
                if (floatView != null) {
                    floatView!!.visibility = View.VISIBLE
                }
                showAnimation()
            }, 500)
        }

    }

    private fun updateWindowParams() {
        val params = window!!.attributes
        params.width = LayoutParams.MATCH_PARENT
        params.height = LayoutParams.MATCH_PARENT
        params.gravity = Gravity.TOP or Gravity.LEFT
        window!!.attributes = params
    }

    private fun showTimeWithAnimate(timeLimit: Long) {
        val gapTime = ConfigsHelper.getSignDuration()
        // The count starts one sign duration below the limit and advances by that span divided by
        // 34, so about 34 steps; for example, a duration of 3400 gives a step of 100.
        val baseTime = timeLimit - gapTime
        setTimeText(timeLimit - gapTime)
        if (descriptionTextView != null) {
            descriptionTextView!!.postDelayed(
                { changeText(baseTime, baseTime, timeLimit, gapTime / 34) }, 100)
        }
    }

    // Counts the shown time up to timeLimit; the step delay is longest near both ends and shortest in the middle.
    fun changeText(initTime: Long, baseTime: Long, timeLimit: Long, gapTime: Long) {
        // Worked example with initTime 0, timeLimit 3400 and step 100: the first call gives
        // startTime 100, res 3300, rate about 0.97 and a delay of about 178 ms; at startTime 1700
        // the rate is 0.5 and the delay is 12 ms. Because rate stays between 0.5 and 1, every
        // delay falls between 12 and 200 ms.
        val startTime = baseTime + gapTime
        val res = Math.max(startTime - initTime, timeLimit - startTime)
        val rate = res.toFloat() / (timeLimit - initTime)
        val stepDelay = (rate * rate * rate * rate * 200).toLong()
        Log.e("cc_test", "changeText: duration:$stepDelay")
        if (descriptionTextView != null) {
            descriptionTextView!!.postDelayed({
                // Truncating the step can carry startTime past timeLimit, so the final step
                // displays timeLimit itself rather than startTime.
                if (startTime < timeLimit) {
                    setTimeText(startTime)
                    changeText(initTime, startTime, timeLimit, gapTime)
                } else {
                    setTimeText(timeLimit)
                    if (descriptionTextView != null) {
                        // The final value stays on screen for one second before the exit animation
                        // starts, and the end of that animation dismisses the dialog.
                        descriptionTextView!!.postDelayed({ showDismissAnimation() },1000)
                    }
                }
            }, stepDelay)
        }
    }

    internal fun setTimeText(time: Long) {
        val timeFormat = DateUtil.getTimeFormat(time, "HH:mm:ss")
        val times = timeFormat.split(":")
        // If the formatter returns fewer than three colon-separated parts, all three fields keep
        // their previous text.
        if (times.size < 3) {
            return
        }
        if (hourTextView != null) {
            hourTextView!!.text = times[0]
        }
        if (minuteTextView != null) {
            minuteTextView!!.text = times[1]
        }
        if (secondTextView != null) {
            secondTextView!!.text = times[2]
        }
    }

    private fun showAnimation() {
        // This requires initViews to have found float_view; the count starts only once the entry
        // animation finishes.
        showAnimation(floatView!!, R.anim.float_view_show
        ) { showTimeWithAnimate(ApiProxy.vipExpiredAt) }
    }

    internal fun showDismissAnimation() {
        showAnimation(floatView!!, R.anim.float_view_dismiss) { dismiss() }
    }

    private fun showAnimation(view: View, animResId: Int, end: () -> Unit) {
        val animation = AnimationUtils.loadAnimation(context, animResId)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                Log.e("cc_test", "onAnimationStart: ")
            }

            override fun onAnimationEnd(animation: Animation?) {
                Log.e("cc_test", "onAnimationEnd: ")
                end.invoke()
            }

            override fun onAnimationRepeat(animation: Animation?) {
                Log.e("cc_test", "onAnimationRepeat: ")
            }
        })
        view.startAnimation(animation)
    }
}
