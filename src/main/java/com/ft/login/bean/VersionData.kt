/*
 * Holds one app version record with download and upgrade details. Every property is a mutable var
 * with an empty or zero default, so it can be built with no arguments.
 */
package com.ft.login.bean

data class VersionData(
        var app_name: String = "",
        var app_version: String = "",
        var attach: String = "",
        var download_type: Int = 0,
        var download_url: String = "",
        var id: Int = 0,
        var mandatory_upgrade: Int = 0,
        var market_url: String = "",
        var option_version: String = "",
        var platform: Int = 0,
        var title: String = "",
        var top_version: String = ""
)
