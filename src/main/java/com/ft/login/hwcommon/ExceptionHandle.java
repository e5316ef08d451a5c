/*
 * Turns a failure from an in-app purchase call into a short on-screen message and an integer
 * result. An IapApiException has its status code logged and then matched against the known codes.
 * Each known code shows its own toast and returns that code. The exception is 60050, which hands
 * the status to IapRequestHelper to start a resolution screen instead. Any other exception shows a
 * generic toast and logs its message.
 */
package com.ft.login.hwcommon;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.huawei.hms.iap.IapApiException;

public class ExceptionHandle {
    public static final int SOLVED = 0;

    /**
     * Returns the matched status code for a recognised IapApiException. Unrecognised codes and
     * non-IAP exceptions both fall through to the final return of 60005, the same value as the
     * network-error case. For example, status 60099 shows "60099 Order unknown error!" and returns
     * 60005.
     */
    public static int handle(Activity activity, Exception e) {
        if (e instanceof IapApiException) {
            IapApiException iapApiException = (IapApiException) e;
            Log.e("ContentValues", "returnCode: " + iapApiException.getStatusCode());
            switch (iapApiException.getStatusCode()) {
                case 60000:
                    // 用户取消
                    Toast.makeText(activity, "Order has been canceled!", Toast.LENGTH_SHORT).show();
                    return 60000;
                case 60051:
                    // 用户已持有该商品
                    Toast.makeText(activity, "Product already owned error!", Toast.LENGTH_SHORT).show();
                    return 60051;
                case 60052:
                    // 用户未持有该商品
                    Toast.makeText(activity, "Product not owned error!", Toast.LENGTH_SHORT).show();
                    return 60052;
                case 60053:
                    // 需要消耗的商品已经被消耗。
                    Toast.makeText(activity, "Product consumed error!", Toast.LENGTH_SHORT).show();
                    return 60053;
                case 60054:
                    // 购买产品时账户地区不支持
                    Toast.makeText(activity, "Order account area not supported error!", Toast.LENGTH_SHORT).show();
                    return 60054;
                case 60020:
                    // VR 相关服务未安装
                    Toast.makeText(activity, "Order vr uninstall error!", Toast.LENGTH_SHORT).show();
                    return 60020;
                case 60055:
                    // 未签署协议
                    Toast.makeText(activity, "User does not agree the agreement", Toast.LENGTH_SHORT).show();
                    return 60055;
                // No toast here: the status is passed to IapRequestHelper together with request
                // code 2001, and this method returns 60050 right away.
                case 60050:
                    // 拉起华为的处理界面
                    IapRequestHelper.startResolutionForResult(activity,
                            iapApiException.getStatus(), 2001);
                    return 60050;
                case 60001:
                    // 订单参数错误
                    Toast.makeText(activity, "Order state param error!", Toast.LENGTH_SHORT).show();
                    return 60001;
                case 60005:
                    // 网络错误
                    Toast.makeText(activity, "Order state net error!", Toast.LENGTH_SHORT).show();
                    return 60005;
                // This branch has no return, so it leaves the switch and reaches the final return
                // of 60005.
                default:
                    // 其他错误
                    Toast.makeText(activity, iapApiException.getStatusCode() + " Order unknown error!", Toast.LENGTH_SHORT).show();
            }
        } else {
            // 其他外部错误
            Toast.makeText(activity, "external error", Toast.LENGTH_SHORT).show();
            Log.e("ContentValues", String.valueOf(e.getMessage()));
        }
        return 60005;
    }
}
