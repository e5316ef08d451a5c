/*
 * Builds a POST RequestCall whose body is a plain string. buildRequestCall sends the text given
 * through content, and buildStringRequest sends its json argument instead. Neither adds common
 * parameters or a signature. Headers collect in an insertion-ordered map, and upload progress is
 * always off.
 */
package com.ft.login.http.builder;

import android.content.Context;

import com.ft.login.http.request.PostStringRequest;
import com.ft.login.http.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class PostStringBuilder extends BaseRequestBuilder {
    /**
     * Body for buildRequestCall; it stays null if content was never called.
     */
    private String content;

    public PostStringBuilder(Context context) {
        super(context);
    }

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    @Override
    public PostStringBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public PostStringBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String json) {
        return new RequestCall(context, new PostStringRequest(url, tag, json, headers), showLoadingDialog, false);
    }

    @Override
    public RequestCall buildRequestCall() {
        return new RequestCall(context, new PostStringRequest(url, tag, content, headers), showLoadingDialog, false);
    }

    @Override
    public PostStringBuilder addHeader(String key, String val) {
        // Created on first use; a repeated key overwrites its value.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public PostStringBuilder setHeaders(Map<String, String> headers) {
        // Replaces earlier headers; later addHeader calls write into the given map.
        this.headers = headers;
        return this;
    }

    @Override
    public PostStringBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }
}
