package com.ft.login.http.interceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Gives file uploads (multipart bodies, e.g. crash logs and feedback images, also when wrapped for
 * progress) at least 60 seconds to write and read; other requests keep the client's timeouts.
 */
public class DynamicTimeoutInterceptor implements Interceptor {

    private static final int UPLOAD_TIMEOUT_MILLIS = 60 * 1000;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (isUpload(request)) {
            return chain
                    .withWriteTimeout(Math.max(UPLOAD_TIMEOUT_MILLIS, chain.writeTimeoutMillis()), TimeUnit.MILLISECONDS)
                    .withReadTimeout(Math.max(UPLOAD_TIMEOUT_MILLIS, chain.readTimeoutMillis()), TimeUnit.MILLISECONDS)
                    .proceed(request);
        }
        return chain.proceed(request);
    }

    private boolean isUpload(Request request) {
        RequestBody body = request.body();
        if (body == null) return false;
        MediaType type = body.contentType();
        return type != null && "multipart".equals(type.type());
    }
}
