package com.ft.login.http.callback;

import com.ft.login.bean.BaseJsonResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Callback for the backend's JSON answers {"status_code":..,"message":..,"data":..}. The body is
 * parsed into T, the type argument the subclass gives (e.g. new MoneyBoxCallback&lt;VersionResponse&gt;()
 * {...}). status_code 200 goes to onServerHandleSuccess, any other code to onServerHandleFail, and
 * a failed request or an unreadable body to onError. All three run on the main thread.
 */
public abstract class MoneyBoxCallback<T extends BaseJsonResponse> extends BaseCallback<T> {

    private static final int SUCCESS_CODE = 200;

    private final Type responseType = findResponseType();

    public abstract void onServerHandleSuccess(T response, Headers headers);

    public abstract void onServerHandleFail(int errorCode, String errorMsg, T response);

    @Override
    public T parseResponse(Response response) throws Exception {
        ResponseBody body = response.body();
        if (body == null) {
            throw new JsonParseException("empty response");
        }
        String text = body.string();
        T result = new Gson().fromJson(text, responseType);
        if (result == null) {
            throw new JsonParseException("empty response");
        }
        return result;
    }

    @Override
    public void onSuccess(T response, Headers headers) {
        if (response.getStatus_code() == SUCCESS_CODE) {
            onServerHandleSuccess(response, headers);
        } else {
            onServerHandleFail(response.getStatus_code(), response.getMessage(), response);
        }
    }

    /**
     * The first type argument given to MoneyBoxCallback on the way up from the concrete class;
     * BaseJsonResponse when the subclass gave none.
     */
    private Type findResponseType() {
        Class<?> cls = getClass();
        while (cls != null && cls != MoneyBoxCallback.class) {
            Type superType = cls.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == MoneyBoxCallback.class) {
                Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (!(arg instanceof java.lang.reflect.TypeVariable)) {
                    return arg;
                }
                break;
            }
            cls = cls.getSuperclass();
        }
        return BaseJsonResponse.class;
    }
}
