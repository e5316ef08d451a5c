/*
 * Builds a GET RequestCall. Headers and query parameters collect through chained calls, and
 * buildRequestCall folds the parameters into the url as an encoded query string before it creates
 * the GetRequest. No body is sent, and upload progress is always off.
 */
package com.ft.login.http.builder;

import android.content.Context;
import android.net.Uri;

import com.ft.login.http.request.GetRequest;
import com.ft.login.http.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetBuilder extends BaseRequestBuilder {
    public GetBuilder(Context context) {
        super(context);
    }

    @Override
    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public GetBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String json) {
        return new RequestCall(context, new GetRequest(url, tag, headers), showLoadingDialog, false);
    }

    @Override
    public RequestCall buildRequestCall() {
        // A null params map skips query building, so the url is sent exactly as set.
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(url + "?");
            if (params != null && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    // Encoding keeps characters such as '&' or '=' inside a value from splitting
                    // it into extra pairs. For example, the value "a&b" is sent as "a%26b". Pairs
                    // follow the map's iteration order, which is insertion order for maps created
                    // by addParam.
                    sb.append(Uri.encode(key)).append("=").append(Uri.encode(params.get(key))).append("&");
                }
            }
            // Drops the trailing "&", or the lone "?" when there are no params. Example: url "a"
            // with {x=1,y=2} gives "a?x=1&y=2". Keys and values are URL-encoded.
            url = sb.deleteCharAt(sb.length() - 1).toString();
        }
        return new RequestCall(context, new GetRequest(url, tag, headers), showLoadingDialog, false);
    }

    @Override
    public GetBuilder addHeader(String key, String val) {
        // The header map is created on first use as a LinkedHashMap, so headers keep insertion
        // order. A repeated key replaces the earlier value.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public GetBuilder setHeaders(Map<String, String> headers) {
        // Replaces any headers added before. Later addHeader calls write into the given map
        // itself.
        this.headers = headers;
        return this;
    }

    /**
     * 添加请求参数
     */
    public GetBuilder addParam(String key, String val) {
        if (this.params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }

    /**
     * 添加请求参数
     */
    public GetBuilder addParams(Map<String, String> params) {
        // When no params exist yet, the caller's map becomes the builder's own, so later addParam
        // calls write into it. Otherwise its entries are copied in, and duplicate keys overwrite
        // earlier values.
        if (this.params == null) {
            this.params = params;
        } else {
            this.params.putAll(params);
        }
        return this;
    }

    /**
     * 设置请求参数
     */
    public GetBuilder setParams(Map<String, String> params) {
        // Discards every parameter added before; null means no query string.
        this.params = params;
        return this;
    }

    @Override
    public GetBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }
}
