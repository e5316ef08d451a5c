/*
 * Turns the builder's url plus its infoMap and params into a GET request, appending both maps as a
 * query string, and wraps the result in a RequestCall along with the context, tag, headers and
 * loading-dialog flag.
 */
package com.ft.login.http.builder

import android.content.Context
import android.net.Uri
import com.ft.login.http.request.GetRequest
import com.ft.login.http.request.RequestCall

class GetBusinessRequestBuilder(context: Context) : GetBuilder(context) {

    override fun buildRequestCall(): RequestCall? {
        addCommonParams()
        // With neither params nor infoMap entries the URL is sent as is.
        if (params == null && infoMap.isNullOrEmpty())
            return RequestCall(context, GetRequest(url, tag, headers), showLoadingDialog, false)

        // Builds "url?k1=v1&k2=v2"; infoMap pairs come before params, keys and values URL-encoded.
        val stringBuilder = StringBuilder()
        stringBuilder.append("$url?")
        if (infoMap != null && !infoMap.isEmpty()) {
            for (key in infoMap.keys) {
                stringBuilder.append(Uri.encode(key))
                stringBuilder.append("=")
                // infoMap values pass through toString(), so they need not be strings; params
                // values are encoded as given.
                stringBuilder.append(Uri.encode(infoMap[key].toString()))
                stringBuilder.append("&")
            }
        }
        if (params != null && !params.isEmpty()) {
            for (key in params.keys) {
                stringBuilder.append(Uri.encode(key))
                stringBuilder.append("=")
                stringBuilder.append(Uri.encode(params[key]))
                stringBuilder.append("&")
            }
        }
        // Drops the trailing '&'. If params is non-null but empty and infoMap is empty, nothing
        // was appended, so this removes the '?' and url comes out unchanged.
        url = stringBuilder.deleteCharAt(stringBuilder.length - 1).toString()
        return RequestCall(context, GetRequest(url, tag, headers), showLoadingDialog, false)
    }

}
