/*
 * Abstract base for chained HTTP request builders. Subclasses store url, tag, headers, params and
 * the loading-dialog flag from setters that return the builder, then turn them into a RequestCall
 * through buildRequestCall or buildStringRequest. It also fills a shared infoMap with common app
 * and device fields. PostStringBuilderForMoneyBox calls addCommonParams to do this before it
 * serialises and signs that map.
 */
package com.ft.login.http.builder;

import android.content.Context;
import android.os.Build;

import com.ft.login.BuildConfig;
import com.ft.login.http.request.RequestCall;
import com.ft.login.utils.UdidHelper;
import com.github.shadowsocks.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequestBuilder {

    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    protected boolean showLoadingDialog;

    /**
     * Body fields held as objects. They stay null until a subclass or addCommonParams creates the
     * map. Read by addCommonParams and PostStringBuilderForMoneyBox.
     */
    protected Map<String, Object> infoMap;
    protected Context context;

    public BaseRequestBuilder(Context context) {
        this.context = context;
    }

    /**
     * 添加url
     */
    public abstract BaseRequestBuilder url(String url);

    /**
     * 添加tag
     */
    public abstract BaseRequestBuilder tag(Object tag);

    /**
     * 添加头部header
     */
    public abstract BaseRequestBuilder setHeaders(Map<String, String> headers);

    public abstract BaseRequestBuilder addHeader(String key, String val);

    /**
     * build requestBody
     */
    public abstract RequestCall buildStringRequest(String json);

    /**
     * 构造参数
     */
    public abstract RequestCall buildRequestCall();

    /**
     * 添加公共参数
     */
    public void addCommonParams() {
        // Each field is added only when its key is absent, so values a caller put in infoMap
        // earlier take precedence. For example, a preset lang of "en" is kept whatever
        // EXTEND_SOURCE holds.
        if (infoMap == null) {
            infoMap = new HashMap<>();
        }
        // platform defaults to 1 only when no value is already present.
        if ((Integer)infoMap.get("platform") == null)
        infoMap.put("platform", 1);//公共设备类型
        addStringInfoMap("app_name", Constants.APP_NAME);//App名称
        addStringInfoMap("app_version", BuildConfig.VERSION);//App版本号
        addStringInfoMap("device_id", Constants.UUID);//设备特征码
        addStringInfoMap("udid", UdidHelper.INSTANCE.getUdid());//设备特征码
        addStringInfoMap("channel_type", Constants.CHANNEL_TYPE);//渠道
        addStringInfoMap("vendor", Build.BRAND);//厂商
        addStringInfoMap("device_name", Build.MODEL);//设备名称
        addStringInfoMap("extend_source", Constants.EXTEND_SOURCE);//推广来源扩展字段
        // Unix time in whole seconds: 12345678 ms becomes "12345".
        addStringInfoMap("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        // Only the EXTEND_SOURCE values "41" and "73" select English; every other value gets
        // "zh-hk".
        if(Constants.EXTEND_SOURCE.equals("41") || Constants.EXTEND_SOURCE.equals("73")){
            addStringInfoMap("lang", "en");
        }else{
            addStringInfoMap("lang", "zh-hk");
        }
    }

    /**
     * Puts val only when the key is missing or mapped to null. A null val leaves the key null, so
     * a later call can still fill it.
     */
    private void addStringInfoMap(String key, String val) {
        if ((String) infoMap.get(key) == null) {
            infoMap.put(key, val);
        }
    }

    /**
     * 添加loading标示
     */
    public abstract BaseRequestBuilder showLoadingDialog(boolean showLoadingDialog);
}
