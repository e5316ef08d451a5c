/*
 * Callback that receives an ad type and its list of ad page data.
 */
package com.ft.login.activity.helper

import com.ft.login.bean.AdPageData

interface OnAdListener {

    fun showAd(adType: Int, adList: List<AdPageData>)

}
