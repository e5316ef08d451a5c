package com.ft.login.http.callback;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What RequestCall reports to. parseResponse runs on OkHttp's thread; onBefore runs on the
 * thread that executes the call; every other method runs on the main thread, and onAfter always
 * comes last, after onSuccess or onError.
 */
public abstract class BaseCallback<T> {

    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    /**
     * Upload progress, only when the request was built with callbackUploadProgress.
     */
    public void inProgress(long bytesWritten, long contentLength) {
    }

    /**
     * Turns a successful (2xx) response into the result; a throw is reported to onError.
     */
    public abstract T parseResponse(Response response) throws Exception;

    public abstract void onSuccess(T response, Headers headers);

    /**
     * A transport failure, a non-2xx status (the body text is the message) or a parse failure.
     */
    public abstract void onError(Exception e);
}
