/*
 * Holds configuration values in a data class of mutable properties, each with a default, so an
 * instance can be built with no arguments and any field left unset keeps its default.
 */
package com.ft.login.bean

/**
 * Numeric fields default to -1 and text fields to an empty string.
 */
data class ConfigResponse(

    var app_grade_paper: String = "",
    var app_grade_url: String = "",
    var customer_service_url: String = "",
    var download_app_url: String = "",
    var faq_url: String = "",
    var fq_test_url: String = "",
    var gift_start_coupon_id: String = "",
    var inviter_code_desc: String = "",
    var ord_user_node_switch: Int = -1,
    var private_proxy_url: String = "",
    var server_proxy_url: String = "",
    var sign_give_duration: Long = -1,
    var sign_paper: String = "",
    var test_speed_websites: String = "",
    var gfwlist_md5: String = "",
    var gfwlist_url: String = "",
    var hot_url: String = "",
    var trial_runout_desc: String = ""
)
