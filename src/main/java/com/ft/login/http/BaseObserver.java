/*
 * Base RxJava Observer that ignores subscription and completion and logs errors through LogUtils,
 * leaving onNext to subclasses.
 */
package com.ft.login.http;

import com.blankj.utilcode.util.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class BaseObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onError(Throwable throwable) {
        LogUtils.e(throwable);
    }

    @Override
    public void onComplete() {

    }
}
