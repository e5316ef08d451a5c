/*
 * Builds a file-upload RequestCall from either one file or a list of files, plus string params and
 * headers. buildRequestCall prefers the list, and buildStringRequest always uses the single file.
 * The callbackUploadProgress flag goes to every RequestCall created here, so the caller decides
 * whether upload progress is reported.
 */
package com.ft.login.http.builder;

import android.content.Context;

import com.ft.login.api.ApiProxy;
import com.ft.login.http.request.PostFileRequest;
import com.ft.login.http.request.RequestCall;
import com.github.shadowsocks.utils.LogUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PostFileBuilder extends BaseRequestBuilder {
    private File file;
    /**
     * When non-null, even if empty, it takes precedence over file in buildRequestCall.
     */
    private List<File> fileList;
    /**
     * Defaults to false and is forwarded by both build methods.
     */
    private boolean callbackUploadProgress;

    public PostFileBuilder(Context context) {
        super(context);
    }

    public PostFileBuilder file(File file) {
        this.file = file;
        return this;
    }

    public PostFileBuilder fileList(List<File> fileList) {
        this.fileList = fileList;
        return this;
    }

    public PostFileBuilder addParam(String key, String val) {
        // params is created on first use as a LinkedHashMap, so fields keep the order they were
        // added in. A repeated key overwrites its value.
        if (this.params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }

    @Override
    public PostFileBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public PostFileBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String json) {
        // Builds from the single file even when fileList is set.
        return new RequestCall(context, new PostFileRequest(url, tag, file, params, headers), showLoadingDialog, callbackUploadProgress);
    }

    @Override
    public RequestCall buildRequestCall() {
        LogUtils.loge("PostString请求参数======" + ApiProxy.INSTANCE.getUserId());
        // A set fileList selects the list constructor. Otherwise the single file is passed, which
        // is null if file was never called.
        if (fileList != null) {
            return new RequestCall(context, new PostFileRequest(url, tag, fileList, params, headers), showLoadingDialog, callbackUploadProgress);
        } else {
            return new RequestCall(context, new PostFileRequest(url, tag, file, params, headers), showLoadingDialog, callbackUploadProgress);
        }
    }

    @Override
    public PostFileBuilder addHeader(String key, String val) {
        // Created on first use as an insertion-ordered map; a repeated key overwrites its value.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public PostFileBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public PostFileBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }

    public PostFileBuilder callbackUploadProgress(boolean callbackUploadProgress) {
        this.callbackUploadProgress = callbackUploadProgress;
        return this;
    }
}
