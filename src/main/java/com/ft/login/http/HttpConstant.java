package com.ft.login.http;

import okhttp3.MediaType;

/**
 * HTTP methods the request builders can use, and the body types they send.
 */
public class HttpConstant {

    public enum Method {
        GET, POST, PUT, PATCH, HEAD, DELETE
    }

    /** Plain text bodies (PUT/PATCH/DELETE content). */
    public static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");
    /** File parts of uploads. */
    public static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");
    /** Posted parameter strings such as "a=1&b=2&sign=...". */
    public static final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");
}
