/*
 * Adds a nullable typed data payload to the shared status and message.
 */
package com.ft.login.bean

/**
 * 基础数据响应
 */
open class BaseDataResponse<T> : BaseJsonResponse() {
    var data: T? = null

}
