/*
 * States an empty-list placeholder can show, from loading to success.
 */
package com.ft.login.dialog.coupon

enum class EmptyType {
    NETWORK_ERROR, EMPTY_COUPON, EMPTY_ORDER, LOADING, SUCCESS
}
