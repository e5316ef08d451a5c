package com.ft.login.activity.viewholder

import android.content.res.Resources
import android.view.View

/**
 * Wraps an inflated view so a screen part can be updated through one object; the view and its
 * resources are at hand for subclasses.
 */
open class BaseViewHolder(val view: View) {

    val resources: Resources
        get() = view.resources

    fun getString(resId: Int): String {
        return view.context.getString(resId)
    }
}
