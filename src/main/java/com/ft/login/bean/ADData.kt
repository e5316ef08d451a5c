/*
 * Ad source code plus its ad pages; the list starts empty.
 */
package com.ft.login.bean

import java.util.ArrayList

class ADData {
    var ad_from: Int = 0
    var ad_list: List<AdPageData> = ArrayList();
}
