package com.ft.login.bean

/**
 * One ad: the image to show, where a click leads (act_type: 2 browser, 3 download, 4 app page,
 * 5 in-app web page, 6 share) and, for the start ad, how many seconds it stays (countdown).
 */
open class AdPageData {
    var id: Int = 0
    var img_url: String = ""
    var jump_url: String = ""
    var countdown: Int = 0
    var updated_at: String = ""
    var act_type: Int = 0
    var title: String = ""
    var content: String = ""

    override fun toString(): String {
        return "AdPageData(id=$id, img_url='$img_url', jump_url='$jump_url', countdown=$countdown, " +
                "updated_at='$updated_at', act_type=$act_type, title='$title', content='$content')"
    }
}
