package com.ft.login.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import kotlin.jvm.JvmOverloads

/**
 * A BaseDialog that sits at the bottom of the screen across its full width, like an action sheet.
 * Subclasses supply the layout and wire their views in initViews, and call loadView from their
 * own init.
 */
abstract class BaseBottomDialog @JvmOverloads constructor(context: Context) : BaseDialog(context) {

    override fun onStart() {
        super.onStart()
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
