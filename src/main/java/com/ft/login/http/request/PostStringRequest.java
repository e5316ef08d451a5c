/*
 * Posts a raw string as the body, typed with MEDIA_TYPE_FORM, on a POST built by BaseRequest; the
 * string is sent as given rather than encoded from params.
 */
package com.ft.login.http.request;

import com.ft.login.http.HttpConstant;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * Post String请求
 * <p>
 */
public class PostStringRequest extends BaseRequest {

    private final String content;

    public PostStringRequest(String url, Object tag, String content, Map<String, String> headers) {
        super(HttpConstant.Method.POST, url, tag, null, headers);
        this.content = content;
    }

    @Override
    protected RequestBody buildRequestBody() {
        return RequestBody.create(HttpConstant.MEDIA_TYPE_FORM, content);
    }

}
