/*
 * Holds the shared state of one HTTP request and turns it into an OkHttp Request. The constructor
 * fixes url, tag and headers on a builder kept in a field. buildRequest then asks the subclass for
 * a body through buildRequestBody, and can wrap that body so upload progress reaches the callback.
 * Last, it picks the verb from method and builds. Subclasses only decide the body: GET and HEAD
 * ignore it, and DELETE sends it only when it is not null.
 */
package com.ft.login.http.request;

import com.ft.login.http.HttpConstant;
import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.BaseCallback;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 请求抽象父类
 * <p>
 */
public abstract class BaseRequest {


    protected HttpConstant.Method method;
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;

    /**
     * One builder per instance: the constructor fills url, tag and headers, and each buildRequest
     * call adds the verb and builds from this same builder.
     */
    protected Request.Builder requestBuilder = new Request.Builder();

    //请求类型 POST/GET...  请求url  请求标识 请求参数 请求头
    protected BaseRequest(HttpConstant.Method method, String url, Object tag, Map<String, String> params, Map<String, String> headers) {
        this.method = method;
        this.url = url;
        // A null tag or an empty-string tag falls back to "request_tag", so every request carries
        // a non-null tag.
        this.tag = (tag == null || "".equals(tag)) ? "request_tag" : tag;
        this.params = params;
        this.headers = headers;

        //初始化请求url和请求标识
        requestBuilder.url(url).tag(this.tag);

        //通过请求头设置请求头
        if (headers != null && !headers.isEmpty()) {
            // Headers are copied one key at a time; headers() then replaces whatever headers the
            // builder held, so only this map's entries remain.
            Headers.Builder headerBuilder = new Headers.Builder();
            for (String key : headers.keySet()) {
                headerBuilder.add(key, headers.get(key));
            }
            requestBuilder.headers(headerBuilder.build());
        }
    }

    /**
     * 构建请求体，由子类实现
     */
    protected abstract RequestBody buildRequestBody();

    /**
     * 包装进度请求体
     */
    protected RequestBody wrapRequestBody(RequestBody requestBody, final BaseCallback callback) {
        // With no callback there is nothing to report progress to, so the body is returned
        // unwrapped.
        if (callback == null) return requestBody;

        return new CountingRequestBody(requestBody,
                new CountingRequestBody.Listener() {
                    @Override
                    public void onRequestProgress(final long bytesWritten, final long contentLength) {

                        // Progress is posted through HttpSend's handler, so inProgress runs on
                        // that handler's thread rather than on the thread writing the body.
                        HttpSend.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.inProgress(bytesWritten, contentLength);
                            }
                        });

                    }
                });
    }

    /**
     * 创建请求对象
     */
    public Request buildRequest(BaseCallback baseCallback, boolean callbackUploadProgress) {

        //创建请求体
        RequestBody requestBody = buildRequestBody();

        //需要上传进度时包装请求体
        if (callbackUploadProgress){
            // Wrapping happens before the verb switch so the body handed to post, put, patch or
            // delete is the counting one; GET and HEAD never use it.
            requestBody = wrapRequestBody(requestBody, baseCallback);
        }

        switch (method){
            case GET:
                requestBuilder.get();
                break;

            case POST:
                requestBuilder.post(requestBody);
                break;

            case PUT:
                requestBuilder.put(requestBody);
                break;

            case PATCH:
                requestBuilder.patch(requestBody);
                break;

            case HEAD:
                requestBuilder.head();
                break;

            case DELETE:
                // A subclass that returns null gets a bodyless DELETE; otherwise the body is sent
                // with it.
                if (requestBody == null){
                    requestBuilder.delete();
                }else {
                    requestBuilder.delete(requestBody);
                }
                break;

            default:
                // Reached only for a Method constant not handled by the cases above.
                throw new RuntimeException("no http/https method(get,post,put,patch,head,delete)");

        }

        return requestBuilder.build();
    }

}
