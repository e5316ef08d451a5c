/*
 * Builds a RequestCall for an OtherRequest that carries a caller-chosen HttpConstant.Method, a
 * url, optional headers and a string body. buildRequestCall sends the body set through content,
 * and buildStringRequest sends its json argument instead. Both leave upload progress off.
 */
package com.ft.login.http.builder;

import android.content.Context;

import com.ft.login.http.HttpConstant;
import com.ft.login.http.request.OtherRequest;
import com.ft.login.http.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class OtherRequestBuilder extends BaseRequestBuilder {
    /**
     * Passed to OtherRequest as is, null included; the builder applies no default method.
     */
    private HttpConstant.Method method;
    private String content;

    public OtherRequestBuilder(Context context) {
        super(context);
    }

    public OtherRequestBuilder method(HttpConstant.Method method) {
        this.method = method;
        return this;
    }

    /**
     * Body used only by buildRequestCall; it stays null if never set.
     */
    public OtherRequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    @Override
    public OtherRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public OtherRequestBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String json) {
        return new RequestCall(context, new OtherRequest(method, url, tag, json, headers), showLoadingDialog, false);
    }

    @Override
    public RequestCall buildRequestCall() {
        return new RequestCall(context, new OtherRequest(method, url, tag, content, headers), showLoadingDialog, false);
    }

    @Override
    public OtherRequestBuilder addHeader(String key, String val) {
        // Created on first use as an insertion-ordered map; a repeated key overwrites its value.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public OtherRequestBuilder setHeaders(Map<String, String> headers) {
        // Replaces earlier headers; later addHeader calls write into the given map.
        this.headers = headers;
        return this;
    }

    @Override
    public OtherRequestBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }
}
