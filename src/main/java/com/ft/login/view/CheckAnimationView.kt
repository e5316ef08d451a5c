/*
 * Animates a checkmark stroke over 500 ms. startHookAnimation resets the path and starts the
 * animator, whose update listener extends the path and posts a redraw, and onDraw strokes the
 * path. When the animation ends, the OnShowListener fires one second later. reset clears the path
 * and drops the animator.
 */
package com.ft.login.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.jvm.JvmOverloads

class CheckAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {
    private var mAnimatorHook: ValueAnimator? = null
    private val mPath = Path()
    private val mPaint = Paint()

    private var onShowListener: OnShowListener? = null

    init {
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.strokeWidth = 8f
        mPaint.isAntiAlias = true
        // The default stroke is white, 8 px wide and round-capped. setCheckColor changes only the
        // color and shows up on the next draw.
        mPaint.color = Color.WHITE
    }

    fun setCheckColor(color: Int) {
        mPaint.color = color
    }

    fun setOnShowListener(onShowListener: OnShowListener) {
        this.onShowListener = onShowListener
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawPath(mPath, mPaint)
    }

    fun startHookAnimation() {
        if (mAnimatorHook == null) {
            // The animator is built once and reused, so its geometry comes from the view size at
            // that moment. After reset() sets it to null, the next start builds a new one.
            mAnimatorHook = animator
        }
        mPath.reset()
        // This start point equals the animator's startX and startY, so the first lineTo continues
        // from it.
        mPath.moveTo((width / 4).toFloat(), (height / 2).toFloat())
        mAnimatorHook?.start()
    }


    fun reset() {
        mPath.reset()
        if (mAnimatorHook != null) {
            mAnimatorHook?.cancel()
            mAnimatorHook = null
        }
        invalidate()
    }


    val animator: ValueAnimator
        get() {
            val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.duration = 500
            var time = 1
            val startX = width / 4
            val startY = height / 2
            val checkXd: Int = width / 2
            var turned = false
            valueAnimator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { valueAnimator ->
                val currentProgress = valueAnimator.animatedValue as Float
                val xd: Float = (checkXd * currentProgress)
                // 先向右下画短线到最低点，再从最低点向右上画长线
                if (currentProgress < 0.35) {
                    mPath.lineTo(startX+xd, startY+ xd)
                } else {
                    // 一直向右上角划线
                    if (turned.not()) {
                        turned = true
                        // The first frame after 0.35 may overshoot the corner, so the exact bottom
                        // vertex (startX+0.35·checkXd, startY+0.35·checkXd) is added once before
                        // the rising arm.
                        mPath.lineTo(startX + checkXd * 0.35f, startY +  checkXd * 0.35f)
                    }
                    mPath.lineTo(startX+xd, startY - xd +  checkXd * 0.7f)
                }
                time++
                postInvalidate()
            })
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator?) {}
                override fun onAnimationEnd(animator: Animator?) {
                    time = 1
                    // The listener fires one second after the stroke finishes, unless reset() dropped
                    // this animator meanwhile (its cancel also ends here).
                    postDelayed({
                        // The identity check ties the callback to this animator instance, so an
                        // animator replaced or nulled by reset() does not notify.
                        if (mAnimatorHook === animator) onShowListener?.onShown()
                    }, 1000)
                }

                override fun onAnimationCancel(animator: Animator?) {}

                override fun onAnimationRepeat(animator: Animator?) {}
            })
            return valueAnimator
        }
    interface OnShowListener {
        fun onShown()
    }
}
