/*
 * Runs one BaseRequest asynchronously on an OkHttp client and reports the outcome to a
 * BaseCallback. Timeouts can be chained through readTimeOut, writeTimeOut and connTimeOut before
 * execute. execute builds the Request, picks either HttpSend's shared client or a copy with those
 * timeouts, and enqueues the call. An optional loading dialog is shown before the call is enqueued
 * and dismissed on failure or response. Results reach onError or onSuccess, each followed by
 * onAfter, through HttpSend's handler.
 */
package com.ft.login.http.request;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.BaseCallback;
import com.ft.login.view.LoadingDialog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 请求封装，
 * <p>
 */
public class RequestCall {
    private final String LOG_TAG = "HttpRequest";

    private final Context context;
    private final BaseRequest baseRequest;
    /**
     * Holds the client copy built only when a timeout was set; otherwise it stays null and the
     * shared client is used.
     */
    private OkHttpClient clone;
    /**
     * Set by execute; before that, cancel does nothing.
     */
    private Call call;
    private Request request;
    private BaseCallback callback;
    //设置加载动画
    private boolean showLoadingDialog;
    private LoadingDialog loadingDialog;
    private final boolean callbackUploadProgress;

    //设置请求接口超时的  读取超时readTimeOut 写入超时writeTimeOut 连接超时connTimeOut
    private long readTimeOut;
    private long writeTimeOut;
    private long connTimeOut;

    public RequestCall(Context context, BaseRequest baseRequest, boolean showLoadingDialog, boolean callbackUploadProgress) {
        this.context = context;
        this.baseRequest = baseRequest;
        this.showLoadingDialog = showLoadingDialog;//设置是否展示加载框
        this.callbackUploadProgress = callbackUploadProgress;//设置是否需要请求进度
    }

    /**
     * The value is in seconds; 0 or a negative value counts as not set.
     */
    public RequestCall readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return this;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        this.connTimeOut = connTimeOut;
        return this;
    }

    /**
     * Cancelling an enqueued call makes OkHttp deliver onFailure, which still dismisses the dialog
     * and reports to the callback.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    public Request getRequest() {
        return request;
    }

    public Call getCall() {
        return call;
    }

    public void execute(BaseCallback callback) {

        this.callback = callback;

        if (callback != null) {
            // The context is handed over before any other callback method runs.
            callback.setContext(context);
        }

        //创建请求体
        request = baseRequest.buildRequest(callback, callbackUploadProgress);

        //设置客户端超时时间（秒），未设置的项默认20秒
        if (readTimeOut > 0 || writeTimeOut > 0 || connTimeOut > 0) {
            // Once any one timeout is set, the unset ones default to 20 seconds. For example,
            // readTimeOut(5) alone gives read 5, write 20 and connect 20. The defaulted values are
            // written back to the fields.
            readTimeOut = readTimeOut > 0 ? readTimeOut : 20L;
            writeTimeOut = writeTimeOut > 0 ? writeTimeOut : 20L;
            connTimeOut = connTimeOut > 0 ? connTimeOut : 20L;

            // newBuilder keeps the shared client's connection pool and dispatcher and overrides
            // only the three timeouts.
            clone = HttpSend.getInstance().getOkHttpClient().newBuilder()
                    .readTimeout(readTimeOut, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
                    .connectTimeout(connTimeOut, TimeUnit.SECONDS)
                    .build();

            call = clone.newCall(request);

        } else {
            call = HttpSend.getInstance().getOkHttpClient().newCall(request);
        }
        okhttpExecute();
    }

    private void okhttpExecute() {

        // onBefore runs on the thread that called execute, before the dialog is shown and before
        // the call is enqueued.
        if (callback != null) {
            callback.onBefore(request);
        }

        if (showLoadingDialog) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(false);//dialog没有响应系统鼠标事件，包括返回
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() { // 屏蔽键盘按钮
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Only the search key is consumed; other keys go to the dialog, which
                    // setCancelable(false) already keeps open on back.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    } else {
                        return false; // 默认返回 false
                    }
                }
            });
            loadingDialog.show();
        }


        //异步请求
        call.enqueue(new Callback() {
            // Network errors, timeouts and cancellation arrive here on OkHttp's thread; the dialog
            // is closed and the IOException is forwarded.
            @Override
            public void onFailure(Call call, IOException e) {
                //关闭加载动画
                if (showLoadingDialog) {
                    if (loadingDialog != null) {
                        dismissDialog();
                    }
                }
                sendFailResultCallback(e, callback);

            }

            @Override
            public void onResponse(Call call, Response response) {
                //关闭加载动画
                if (showLoadingDialog) {
                    if (loadingDialog != null) {
                        dismissDialog();
                    }
                }
                // Non-2xx codes count as failures: the error body text becomes the message of a
                // RuntimeException, or just "error" if reading it throws, and the success path is
                // skipped.
                if (!response.isSuccessful()) {
                    Log.e(LOG_TAG, "Request[" + request.url() + "]" + "failed" + ", response code:" + response.code());
                    try {
                        sendFailResultCallback(new RuntimeException(response.body().string()), callback);
                    } catch (IOException e) {
                        sendFailResultCallback(new RuntimeException("error"), callback);
                    }
                    return;
                }

                // Without a callback a successful response is neither parsed nor reported, only
                // closed.
                if (callback != null) {
                    try {
                        //解析Body
                        Object result = callback.parseResponse(response);

                        // Only String or JSONObject results are logged as text; any other type
                        // logs as null but is still delivered to onSuccess.
                        String responseStr = null;
                        if (result instanceof String) {
                            responseStr = (String) result;
                        } else if (result instanceof JSONObject) {
                            responseStr = result.toString();
                        }

                        Log.i(LOG_TAG, "Request[" + request.url() + "]" + "success" + ", response:" + responseStr);
                        sendSuccessResultCallback(result, callback, response);
                    } catch (Exception e) {
                        // A parse error is reported through onError instead of onSuccess.
                        sendFailResultCallback(e, callback);
                    }
                } else {
                    response.close();
                }
            }
        });
    }

    private void sendFailResultCallback(final Exception e, final BaseCallback callback) {
        // Without a callback nothing is posted, so unsuccessful responses leave only the log line.
        if (callback == null) return;

        HttpSend.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // onError and then onAfter run back to back in the same posted runnable on the
                // handler's thread.
                callback.onError(e);
                callback.onAfter();
            }
        });
    }

    private void sendSuccessResultCallback(final Object object, final BaseCallback callback, final Response response) {
        if (callback == null) return;

        HttpSend.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The parsed result is passed together with the response headers, and onAfter
                // follows in the same post.
                callback.onSuccess(object, response.headers());
                callback.onAfter();
            }
        });
    }

    /**
     * Clearing loadingDialog and showLoadingDialog makes later calls, including the response
     * handlers, skip dismissal; with a null context nothing is dismissed.
     */
    public void dismissDialog() {
        if (loadingDialog != null && context != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            showLoadingDialog = false;
        }
    }
}
