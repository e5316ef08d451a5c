/*
 * Groups an icon URL, a package name and a website URL as read-only values.
 */
package com.ft.login.bean

class WebsiteBean (
    val icon_url: String,
    val package_name: String,
    val website_url: String
)
