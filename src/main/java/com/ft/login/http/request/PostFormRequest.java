/*
 * Builds a POST form body from params and an optional list of files. With no files it is a
 * URL-encoded form. With at least one file it becomes a multipart form, where params come first
 * and then one part per FileInfo. The two addParams overloads share the same null-or-empty check
 * and differ only in the builder they fill.
 */
package com.ft.login.http.request;

import com.ft.login.http.HttpConstant;
import com.ft.login.http.builder.PostFormBuilder;

import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 普通表单请求、表单文件上传请求
 * <p>
 */
public class PostFormRequest extends BaseRequest {

    private final List<PostFormBuilder.FileInfo> files;

    public PostFormRequest(String url, Object tag, Map<String, String> params, List<PostFormBuilder.FileInfo> files, Map<String, String> headers) {
        super(HttpConstant.Method.POST, url, tag, params, headers);
        this.files = files;
    }

    @Override
    protected RequestBody buildRequestBody() {
        // A null list and an empty list both take the plain form path, so if params are also empty
        // the result is a FormBody with no fields.
        if (files == null || files.isEmpty()) {//如果没有文件需要上传
            //普通表单请求
            FormBody.Builder builder = new FormBody.Builder();
            addParams(builder);
            return builder.build();

        } else {
            //文件表单请求
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            addParams(builder);

            for (int i = 0; i < files.size(); i++) {
                PostFormBuilder.FileInfo fileInfo = files.get(i);
                RequestBody fileBody = RequestBody.create(HttpConstant.MEDIA_TYPE_STREAM, fileInfo.file);
                // Each file part uses FileInfo's name as the field name and its filename in the
                // part header, typed as MEDIA_TYPE_STREAM.
                builder.addFormDataPart(fileInfo.name, fileInfo.filename, fileBody);
            }
            return builder.build();
        }
    }

    private void addParams(MultipartBody.Builder builder) {
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                builder.addFormDataPart(key, params.get(key));
            }
        }
    }

    private void addParams(FormBody.Builder builder) {
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                builder.add(key, params.get(key));
            }
        }
    }
}
