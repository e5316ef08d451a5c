/*
 * Builds a signed string POST. Caller data goes into two maps, dataMap and infoMap.
 * buildRequestCall copies selected dataMap fields into infoMap and adds the common app and device
 * fields. It then serialises the map, appends a sign field computed by MD5Utils.sign and posts the
 * resulting text. The url falls back to a fixed endpoint or gets the action appended.
 * buildStringRequest skips all of this and posts its json argument unchanged.
 */
package com.ft.login.http.builder;

import android.content.Context;
import android.text.TextUtils;

import com.ft.login.http.request.PostStringRequest;
import com.ft.login.http.request.RequestCall;
import com.github.shadowsocks.utils.CommonUtil;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.LogUtils;
import com.github.shadowsocks.utils.MD5Utils;
import com.github.shadowsocks.utils.StringUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class PostStringBuilderForMoneyBox extends BaseRequestBuilder {

    private Map<String, Object> sessionMap;
    /**
     * Only sign, extend_source and cur_version are read from it when building; its other keys are
     * not sent.
     */
    private Map<String, Object> dataMap;
    /**
     * action is appended to a non-empty url as is. For example, url "/api/" with action "login"
     * becomes "/api/login".
     */
    private String to, action;

    public PostStringBuilderForMoneyBox(Context context) {
        super(context);
    }

    @Override
    public PostStringBuilderForMoneyBox url(String url) {
        this.url = url;
        return this;
    }

    @Override
    public PostStringBuilderForMoneyBox tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public RequestCall buildStringRequest(String json) {
        return new RequestCall(context, new PostStringRequest(url, tag, json, headers), showLoadingDialog, false);
    }

    @Override
    public RequestCall buildRequestCall() {
        // Without a url the fixed endpoint is used and action is not appended. Otherwise action is
        // appended; a null action leaves the url as set.
        if (CommonUtil.isEmpty(url)) {
            this.url = Constants.URL_CGI1;
        } else if (action != null) {
            this.url = url + action;
        }
        // infoMap may still be null here when no info parameter was added, so it is created first.
        if (dataMap != null) {
            // The sign and extend_source puts below run even when these keys are absent from
            // dataMap, so they overwrite any earlier infoMap values, null included.
            // addCommonParams runs afterwards and fills only null keys, so Constants.EXTEND_SOURCE
            // is used only when dataMap has no extend_source.
            if (infoMap == null) {
                infoMap = new LinkedHashMap<>();
            }
            //info中的sign
            infoMap.put("sign", dataMap.get("sign"));
            //推广来源扩展字段
            infoMap.put("extend_source", dataMap.get("extend_source"));
            String curVersion = (String) dataMap.get("cur_version");
            // Unlike the other two fields, cur_version is copied only when it is non-empty.
            if (curVersion != null && curVersion.length() > 0) {//前端业务版本,非必传参数
                infoMap.put("cur_version", curVersion);
            }
        }
        //请求参数info
        addCommonParams();
        // Serialising after addCommonParams puts the common fields into the signed text. For a
        // serialised text S, the body becomes S + "&sign=" + MD5Utils.sign(S). Any sign copied
        // from dataMap is part of S.
        String paramString = StringUtils.getParamSrc(infoMap);
        paramString = paramString + "&sign=" + MD5Utils.sign(paramString);
        LogUtils.loge("PostString请求参数url：" + StringUtils.getDateString(new Date()) + "--------" + url + " 请求参数：" + paramString);
        // This applies only when a header map exists. A missing or empty Authorization is set to
        // the empty string so the header is always sent, and the log shows a real value only as
        // ******.
        if (headers != null) {
            if (TextUtils.isEmpty(headers.get("Authorization"))) {
                headers.put("Authorization", "");
            }
            LogUtils.loge("请求参数headers:Authorization=" + (TextUtils.isEmpty(headers.get("Authorization")) ? "" : "******"));
        }
        return new RequestCall(context, new PostStringRequest(url, tag, paramString, headers), showLoadingDialog, false);
    }

    @Override
    public PostStringBuilderForMoneyBox addHeader(String key, String val) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return this;
    }

    @Override
    public PostStringBuilderForMoneyBox setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public PostStringBuilderForMoneyBox showLoadingDialog(boolean showLoadingDialog) {
        this.showLoadingDialog = showLoadingDialog;
        return this;
    }

    public PostStringBuilderForMoneyBox to(String to) {
        this.to = to;
        return this;
    }

    public PostStringBuilderForMoneyBox action(String action) {
        this.action = action;
        return this;
    }

    /**
     * 添加请求data的参数
     */
    public PostStringBuilderForMoneyBox addDataMapParam(String key, Object val) {
        // Created on first use as a LinkedHashMap; a repeated key overwrites its value.
        if (this.dataMap == null) {
            dataMap = new LinkedHashMap<>();
        }
        dataMap.put(key, val);
        return this;
    }

    /**
     * 添加请求data的参数
     */
    public PostStringBuilderForMoneyBox addDataMap(Map<String, Object> dataMap) {
        // When dataMap is null, the caller's map is adopted and later addDataMapParam calls write
        // into it. Otherwise its entries are copied in.
        if (this.dataMap == null) {
            this.dataMap = dataMap;
        } else {
            this.dataMap.putAll(dataMap);
        }
        return this;
    }

    /**
     * 设置请求data的参数
     */
    public PostStringBuilderForMoneyBox setDataMap(Map<String, Object> dataMap) {
        // Passing null means no data fields are copied into infoMap at build time.
        this.dataMap = dataMap;
        return this;
    }

    /**
     * 添加请求info的参数
     */
    public PostStringBuilderForMoneyBox addInfoMapParam(String key, Object val) {
        // Values put here before building take precedence over the common fields, which are added
        // only for missing keys. sign and extend_source are the exception: they are overwritten
        // whenever dataMap is set.
        if (this.infoMap == null) {
            infoMap = new LinkedHashMap<>();
        }
        infoMap.put(key, val);
        return this;
    }

    /**
     * 添加请求info的参数
     */
    public PostStringBuilderForMoneyBox addInfoMap(Map<String, Object> infoMap) {
        // When infoMap is null, the caller's map is adopted. Building then writes sign,
        // extend_source and the common fields into that same map.
        if (this.infoMap == null) {
            this.infoMap = infoMap;
        } else {
            this.infoMap.putAll(infoMap);
        }
        return this;
    }

    /**
     * 设置请求info的参数
     */
    public PostStringBuilderForMoneyBox setInfoMap(Map<String, Object> infoMap) {
        // Replaces infoMap. With null, buildRequestCall creates a LinkedHashMap when dataMap is
        // set, and otherwise addCommonParams creates a HashMap.
        this.infoMap = infoMap;
        return this;
    }
}
