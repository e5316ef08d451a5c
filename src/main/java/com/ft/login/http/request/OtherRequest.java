/*
 * Sends a string as a plain-text body with a verb the caller chooses. The body is made from
 * content with MEDIA_TYPE_PLAIN on each build. BaseRequest then attaches it for PUT, PATCH or
 * DELETE.
 */
package com.ft.login.http.request;

import com.ft.login.http.HttpConstant;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * PUT/PATCH/DELETE请求
 * <p>
 */
public class OtherRequest extends BaseRequest {

    private final HttpConstant.Method method;
    private final String content;

    public OtherRequest(HttpConstant.Method method, String url, Object tag, String content, Map<String, String> headers) {
        super(method, url, tag, null, headers);
        this.method = method;
        this.content = content;
    }

    @Override
    protected RequestBody buildRequestBody() {
        return RequestBody.create(HttpConstant.MEDIA_TYPE_PLAIN, content);
    }
}
