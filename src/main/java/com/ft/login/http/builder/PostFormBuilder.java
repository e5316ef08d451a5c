/*
 * Builds a multipart-style POST RequestCall from string params, attached files and headers. Files
 * collect as FileInfo entries in a list that is never replaced. Params and headers sit in maps
 * that are created on demand or supplied by the caller. buildRequestCall logs the params as JSON
 * through the shared Jackson mapper, then hands everything plus the upload-progress flag to
 * PostFormRequest. buildStringRequest builds the same request without logging.
 */
package com.ft.login.http.builder;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ft.login.http.request.PostFormRequest;
import com.ft.login.http.request.RequestCall;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PostFormBuilder extends BaseRequestBuilder {
    /**
     * Defaults to false; forwarded by both build methods to RequestCall.
     */
    private boolean callbackUploadProgress;
    /**
     * Final and created up front, so it is empty rather than null when no file is added. Entries
     * are appended in call order, and duplicate names are kept.
     */
    private final List<FileInfo> files = new ArrayList<>();

    public PostFormBuilder(Context context) {
        super(context);
    }

    @Override
    public PostFormBuilder url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public PostFormBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String json) {
        return new RequestCall(context, new PostFormRequest(url, tag, params, files, headers), showLoadingDialog, callbackUploadProgress);
    }

    @Override
    public RequestCall buildRequestCall() {
        try {
            // If Jackson cannot serialise params, only a stack trace is printed and the request is
            // still built.
            LogUtils.loge("PostString请求参数======" + Constants.objectMapper.writeValueAsString(params));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return new RequestCall(context, new PostFormRequest(url, tag, params, files, headers), showLoadingDialog, callbackUploadProgress);
    }

    @Override
    public PostFormBuilder addHeader(String key, String val) {
        // Created on first use as a LinkedHashMap, so headers keep insertion order. A repeated key
        // overwrites its value.
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public PostFormBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * 添加请求参数
     */
    public PostFormBuilder addParam(String key, String val) {
        if (this.params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }

    /**
     * 添加请求参数
     */
    public PostFormBuilder addParams(Map<String, String> params) {
        // When no params exist yet, the caller's map is adopted, so later addParam calls write
        // into it. Otherwise its entries are copied in, and duplicate keys overwrite earlier
        // values.
        if (this.params == null) {
            this.params = params;
        } else {
            this.params.putAll(params);
        }
        return this;
    }

    /**
     * 设置请求参数
     */
    public PostFormBuilder setParams(Map<String, String> params) {
        // Discards every parameter added before.
        this.params = params;
        return this;
    }

    @Override
    public PostFormBuilder showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }

    public PostFormBuilder callbackUploadProgress(boolean callbackUploadProgress) {
        this.callbackUploadProgress = callbackUploadProgress;
        return this;
    }

    public PostFormBuilder addFile(String name, String filename, File file) {
        // Appends one entry; nothing checks the name, filename or file for null or duplicates.
        files.add(new FileInfo(name, filename, file));
        return this;
    }

    public PostFormBuilder addFiles(String key, Map<String, File> files) {
        // Every entry gets the same key as its name and the map key as its filename. For example,
        // key "img" with files {"a.png", "b.png"} adds two entries, both named "img", with
        // filenames "a.png" and "b.png".
        for (String name : files.keySet()) {
            this.files.add(new FileInfo(key, name, files.get(name)));
        }
        return this;
    }

    /**
     * An inner, non-static class, so each instance holds a reference to its enclosing builder. Its
     * fields are public and can be changed after adding.
     */
    public class FileInfo {
        public String name;
        public String filename;
        public File file;

        public FileInfo(String name, String filename, File file) {
            this.name = name;
            this.filename = filename;
            this.file = file;
        }

        @Override
        public String toString() {
            return "FileInfo{" +
                    "name='" + name + '\'' +
                    ", filename='" + filename + '\'' +
                    ", file=" + file +
                    '}';
        }
    }
}
