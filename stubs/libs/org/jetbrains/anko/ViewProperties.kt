// Stand-in for the Anko helper library (org.jetbrains.anko): background properties on View.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.view.View

/** Sets the view's background to a plain color; reads back the color of a plain-color background, else 0. */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

/** Sets the view's background from a drawable resource. A view keeps no resource id, so this is write-only. */
var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource is write-only")
    set(value) = setBackgroundResource(value)
