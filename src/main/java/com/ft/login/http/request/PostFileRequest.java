/*
 * Builds a multipart POST that uploads one file or a list of files, together with a user id and
 * any extra params. Each constructor sets either file or fileList. It then assigns params
 * directly, because the super call passes null for them.
 */
package com.ft.login.http.request;

import com.ft.login.api.ApiProxy;
import com.ft.login.http.HttpConstant;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 文件上传请求
 * <p>
 */
public class PostFileRequest extends BaseRequest {

    private File file;
    private List<File> fileList;

    public PostFileRequest(String url, Object tag, File file, Map<String, String> params, Map<String, String> headers) {
        super(HttpConstant.Method.POST, url, tag, null, headers);
        this.file = file;
        this.params = params;
    }

    public PostFileRequest(String url, Object tag, List<File> fileList, Map<String, String> params, Map<String, String> headers) {
        super(HttpConstant.Method.POST, url, tag, null, headers);
        this.fileList = fileList;
        this.params = params;
    }

	@Override
    protected RequestBody buildRequestBody() {
        // Every body starts with a user_id part read from ApiProxy at build time, ahead of any
        // file or param parts.
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
	        .setType(MultipartBody.FORM).addFormDataPart("user_id", String.valueOf(ApiProxy.INSTANCE.getUserId()));
        // A non-empty list takes precedence, and each of its files becomes a "file[]" part; with a
        // null or empty list the single file goes under "file" instead.
        if (fileList != null && fileList.size() > 0) {
            for (File file : fileList) {
                requestBodyBuilder.addFormDataPart("file[]", file.getName(), RequestBody.create(HttpConstant.MEDIA_TYPE_STREAM, file));
            }
		}else{
            requestBodyBuilder.addFormDataPart("file", file.getName(), RequestBody.create(HttpConstant.MEDIA_TYPE_STREAM, file));
		}

        // Extra params follow the file parts as plain text fields, in the map's iteration order.
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                requestBodyBuilder.addFormDataPart(key, params.get(key));
            }
        }

        return requestBodyBuilder.build();
    }
}
