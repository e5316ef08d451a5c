/*
 * Holds one user-center row: a type code for click dispatch, icon, texts, jump flag and margins.
 */
package com.ft.login.activity.usercenter

class StaticItemData(
    val type: Int = 0, var iconId: Int = 0, var title: String = "",
    var subTitle: String? = null, //子标题
    var hasNext: Boolean = true, //是否是带有二级跳转
    var marginBottom: Int = 0, var marginTop: Int = 0,
) {

}
