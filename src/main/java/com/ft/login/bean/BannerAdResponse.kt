/*
 * Typed response whose data field carries the ADData for banner ads.
 */
package com.ft.login.bean

class BannerAdResponse : BaseDataResponse<ADData>(){

}
