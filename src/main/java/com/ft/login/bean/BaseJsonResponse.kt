/*
 * Common response fields: a status code that defaults to 0 and a message that defaults to empty.
 */
package com.ft.login.bean

open class BaseJsonResponse {
    var status_code: Int = 0
    var message : String = ""
}
