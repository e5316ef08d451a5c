/*
 * Builds a GET request with headers but no params; buildRequest never reads the body for GET, so
 * returning null is enough.
 */
package com.ft.login.http.request;

import com.ft.login.http.HttpConstant;

import java.util.Map;

import okhttp3.RequestBody;

public class GetRequest extends BaseRequest {

    public GetRequest(String url, Object tag, Map<String, String> headers) {
        super(HttpConstant.Method.GET, url, tag, null, headers);
    }

    @Override
    protected RequestBody buildRequestBody() {
        return null;
    }

}
