/*
 * Callback with a typed success result and a failure that carries the exception.
 */
package com.ft.login.hwcommon;

public interface IapApiCallback<T> {
    void onSuccess(T t);
    void onFail(Exception e);
}
