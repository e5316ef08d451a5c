/*
 * Sends reporting calls to the backend without acting on their outcome. extend_log posts the
 * current user id, a scene number and a URL name to the /extend_log action of URL_CGI2, and
 * ignores every result. statisticsReport sends the given map as the query string of a GET to the
 * /stat path under URL_SERVER_PROXY, and only logs what comes back.
 */
package com.ft.login.activity;

import android.content.Context;

import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseJsonResponse;
import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.MoneyBoxCallback;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.StringUtils;

import java.util.TreeMap;

import okhttp3.Headers;

public class MemberApi {
    /**
     * All three callbacks are empty, so neither the caller nor the log learns whether the entry
     * was accepted or failed.
     */
    public static void extend_log(Context context, final int scene, final String urlName){
        HttpSend.postStringForMoneyBox(context)
                .url(Constants.URL_CGI2)
                .action("/extend_log")
                .addInfoMapParam("user_id", ApiProxy.INSTANCE.getUserId())
                .addInfoMapParam("scene", scene)
                .addInfoMapParam("url_name", urlName)
                .buildRequestCall()
                .execute(new MoneyBoxCallback<BaseJsonResponse>() {
                             @Override
                             public void onServerHandleSuccess(BaseJsonResponse response, Headers headers) {

                             }

                             @Override
                             public void onServerHandleFail(int errorCode, String errorMsg, BaseJsonResponse response) {

                             }

                             @Override
                             public void onError(Exception e) {

                             }
                         }
                );
    }

    public static void statisticsReport(Context context, final TreeMap<String, Object> map){
        // StringUtils.getAppParameters turns the map's entries into the query string; because it
        // is a TreeMap, the keys come out in sorted order.
        String url= Constants.URL_SERVER_PROXY + "/stat?"+StringUtils.getAppParameters(map);
        HttpSend.get(context).url(url).buildRequestCall().execute(new MoneyBoxCallback<BaseJsonResponse>() {
                       @Override
                       public void onServerHandleSuccess(BaseJsonResponse response, Headers headers) {
                           // Every callback unboxes map.get("biz") to int, so the map must hold an
                           // Integer under "biz"; a missing key makes the cast throw
                           // NullPointerException.
                           LogUtil.e("hcl","biz=="+(int)map.get("biz")+"onServerHandleSuccess=="+response);
                           LogUtil.e("hcl","map=="+map.toString());
                       }

                       @Override
                       public void onServerHandleFail(int errorCode, String errorMsg, BaseJsonResponse response) {
                           LogUtil.e("hcl","biz=="+(int)map.get("biz")+"errorCode=="+errorCode+"errorMsg=="+errorMsg);
                           LogUtil.e("hcl","map=="+map.toString());
                       }

                       @Override
                       public void onError(Exception e) {
                           LogUtil.e("hcl","biz=="+(int)map.get("biz")+"e.getmessage=="+e.getMessage());
                           LogUtil.e("hcl","map=="+map.toString());
                       }
                   }
        );
    }
}
