/*
 * A button that drops to half opacity while disabled and returns to full opacity when enabled. The
 * two-argument constructor applies the theme's buttonStyle attribute.
 */
package com.ft.login.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.ft.login.R

class AlphaButton : AppCompatButton {
    constructor(ctx: Context) : this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, R.attr.buttonStyle)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.5f
    }
}
