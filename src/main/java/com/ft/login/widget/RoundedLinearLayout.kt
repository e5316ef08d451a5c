/*
 * Clips everything the layout draws, background and children alike, to a rounded rectangle by
 * clipping the canvas in draw(). onSizeChanged rebuilds the path from the new size, and with a
 * radius of 0 or less draw() skips the clip entirely.
 */
package com.ft.login.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout
import com.ft.login.R

/**
 * LinearLayout whose background and children are clipped to rounded corners of app:corner_radius.
 */
class RoundedLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val cornerRadius: Float
    private val clipPath = Path()
    private val bounds = RectF()

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.RoundedLinearLayout, defStyleAttr, 0)
        cornerRadius = ta.getDimension(R.styleable.RoundedLinearLayout_corner_radius, 0f)
        ta.recycle()
        // draw() is overridden, so the layout must draw even without a background.
        setWillNotDraw(false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        clipPath.reset()
        // The path is built here even for a radius of 0, but draw() only uses it when the radius
        // is positive.
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        if (cornerRadius <= 0f) {
            super.draw(canvas)
            return
        }
        // Restoring to the saved count removes the clip before any drawing that follows on this
        // canvas.
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.draw(canvas)
        canvas.restoreToCount(save)
    }
}
