package com.ft.login.http.builder

import android.content.Context
import com.ft.login.http.request.GetRequest
import com.ft.login.http.request.RequestCall

class GetBusinessRequestBuilder(context: Context) : GetBuilder(context) {

    override fun buildRequestCall(): RequestCall? {
        addCommonParams()
        // With no params the URL is sent as is, so infoMap entries are dropped in this case.
        if (params == null)
            return RequestCall(context, GetRequest(url, tag, headers), showLoadingDialog, false)

        // Builds "url?k1=v1&k2=v2"; infoMap pairs come before params, and values are appended
        // without URL encoding.
        val stringBuilder = StringBuilder()
        stringBuilder.append("$url?")
        if (infoMap != null && !infoMap!!.isEmpty()) {
            for (key in infoMap!!.keys) {
                stringBuilder.append(key)
                stringBuilder.append("=")
                stringBuilder.append(infoMap!![key])
                stringBuilder.append("&")
            }
        }
        if (params != null && !params!!.isEmpty()) {
            for (key in params!!.keys) {
                stringBuilder.append(key)
                stringBuilder.append("=")
                stringBuilder.append(params!![key])
                stringBuilder.append("&")
            }
        }
        // Drops the trailing "&" left by the last pair, or the "?" if both maps were empty.
        url = stringBuilder.deleteCharAt(stringBuilder.length - 1).toString()
        return RequestCall(context, GetRequest(url, tag, headers), showLoadingDialog, false)
    }

}
