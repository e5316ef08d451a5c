/*
 * Base for dialogs whose subclass supplies a layout id: loadView inflates it with no parent, sets
 * it as the content view, and then hands it to initViews for wiring.
 */
package com.ft.login.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.ft.login.R
import kotlin.jvm.JvmOverloads

abstract class BaseDialog @JvmOverloads constructor(context: Context, themeResId: Int =
    R.style.BottomActionSheetDialog) : Dialog(context, themeResId) {

    fun loadView() {
        val view = LayoutInflater.from(context).inflate(layoutId, null)
        setContentView(view)
        initViews(view)
    }

    abstract fun initViews(view: View)

    abstract val layoutId: Int
}
