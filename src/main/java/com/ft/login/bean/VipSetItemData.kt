/*
 * Describes a plan item whose selection state starts from promote_type and can then be set
 * explicitly. Being Serializable lets instances be written out whole.
 */
package com.ft.login.bean

import java.io.Serializable

class VipSetItemData(val id: Int, val name: String, val promote_desc: String,
                     val mon_avg_price: String, val price: Int, val sale_price: Int,
                     val promote_type: Int, val created_at: String,
                     val updated_at: String, val product_id: String, val days: Int) : Serializable {

    /**
     * Stays null until getSelected first reads it or setSelected writes it.
     */
    private var isSelected:Boolean? =null

    fun isTagGolden(): Boolean {
        // A promote_type of 2 also makes the item selected by default.
        return promote_type == 2
    }

    fun isDefaultSelected(): Boolean {
        return promote_type == 2
    }

    // Falls back to the default selection until set explicitly
    fun getSelected(): Boolean {
        if (isSelected == null) isSelected = isDefaultSelected()
        return isSelected!!
    }

    fun setSelected(selected: Boolean) {
        isSelected = selected
    }

    fun getDuration() : Int {
        return  days
    }

}
