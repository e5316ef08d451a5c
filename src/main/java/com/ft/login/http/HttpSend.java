/*
 * Holds a single lazily created OkHttpClient and a main-thread Handler, and offers static
 * factories that return a request builder per HTTP method. The client keeps cookies in memory,
 * uses 20-second connect, write and read timeouts and runs a DynamicTimeoutInterceptor. Each
 * setter replaces mOkHttpClient with a rebuilt copy, so it affects only code that calls
 * getOkHttpClient afterwards. cancelRequest cancels queued and running calls whose request tag
 * equals the given tag.
 */
package com.ft.login.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ft.login.http.builder.GetBuilder;
import com.ft.login.http.builder.GetBusinessRequestBuilder;
import com.ft.login.http.builder.OtherRequestBuilder;
import com.ft.login.http.builder.PostFileBuilder;
import com.ft.login.http.builder.PostFormBuilder;
import com.ft.login.http.builder.PostStringBuilder;
import com.ft.login.http.builder.PostStringBuilderForMoneyBox;
import com.ft.login.http.cookie.CookieJarImpl;
import com.ft.login.http.cookie.store.MemoryCookieStore;
import com.ft.login.http.https.HttpsUtils;
import com.ft.login.http.interceptor.DynamicTimeoutInterceptor;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class HttpSend {

    private static HttpSend mInstance;
    private OkHttpClient mOkHttpClient;
    private Handler mHandler;

    private HttpSend () {
        if (mOkHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.cookieJar(new CookieJarImpl(new MemoryCookieStore()));
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.addInterceptor(new DynamicTimeoutInterceptor());
            mOkHttpClient = builder.build();
        }
        if (mHandler == null) {
            // Bound to the main looper, so anything posted through getHandler runs on the UI
            // thread.
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public void cancelRequest(Object tag) {
        // tag must be non-null because equals is called on it. Since newBuilder copies share one
        // dispatcher, calls started on an earlier client are found too.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag()))
                call.cancel();
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag()))
                call.cancel();
        }
    }

    public void setCertificates(InputStream... certificates) {
        // Only trust certificates are supplied; the key store file and password are passed as
        // null.
        mOkHttpClient = getOkHttpClient().newBuilder()
                .sslSocketFactory(HttpsUtils.getSslSocketFactory(certificates, null, null))
                .build();
    }

    public void setCertificates(InputStream[] certificates, InputStream bksFile, String password) {
        mOkHttpClient = getOkHttpClient().newBuilder()
                .sslSocketFactory(HttpsUtils.getSslSocketFactory(certificates, bksFile, password))
                .build();
    }

    public void setHostNameVerifier(HostnameVerifier hostNameVerifier) {
        // The new verifier applies only to requests made with the client returned after this call.
        mOkHttpClient = getOkHttpClient().newBuilder()
                .hostnameVerifier(hostNameVerifier)
                .build();
    }

    public void setDns(Dns dns) {
        // A null resolver is ignored and the current DNS stays in place.
        if (dns == null) return;
        mOkHttpClient = mOkHttpClient.newBuilder()
                .dns(dns)
                .build();
    }

    /**
     * synchronized ensures that concurrent first calls create just one instance.
     */
    public static synchronized HttpSend getInstance () {
        if (mInstance == null)  {
            mInstance = new HttpSend();
        }

        return mInstance;
    }

    public static PostStringBuilderForMoneyBox postStringForMoneyBox(Context context) {
        // Each factory returns a new builder for the given context on every call.
        return new PostStringBuilderForMoneyBox(context);
    }

    public static GetBuilder get(Context context) {
        return new GetBuilder(context);
    }

    public static GetBusinessRequestBuilder businessGet(Context context) {
        return new GetBusinessRequestBuilder(context);
    }

    public static PostFormBuilder post(Context context) {
        return new PostFormBuilder(context);
    }

    public static PostStringBuilder postString(Context context) {
        return new PostStringBuilder(context);
    }

    public static PostFileBuilder postFile(Context context) {
        return new PostFileBuilder(context);
    }

    public static OtherRequestBuilder put(Context context) {
        // PUT, HEAD, DELETE and PATCH share OtherRequestBuilder and differ only in the preset
        // method.
        return new OtherRequestBuilder(context).method(HttpConstant.Method.PUT);
    }

    public static OtherRequestBuilder head(Context context) {
        return new OtherRequestBuilder(context).method(HttpConstant.Method.HEAD);
    }

    public static OtherRequestBuilder delete(Context context) {
        return new OtherRequestBuilder(context).method(HttpConstant.Method.DELETE);
    }

    public static OtherRequestBuilder patch(Context context) {
        return new OtherRequestBuilder(context).method(HttpConstant.Method.PATCH);
    }
}
