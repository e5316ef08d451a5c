/*
 * Asks the server for the latest app version with a POST to the "/get_version" action and, on a
 * reply, decides whether to offer an upgrade. The reply arrives later in a MoneyBoxCallback, so
 * versionCheck returns at once and all results go through the callback. Failures clear the checked
 * flag and call onCheckUpdateFailed on the listener. A successful reply sets the flag and compares
 * BuildConfig.VERSION with the server's top version. It then either returns quietly (with a toast
 * for type 1) or shows an upgrade dialog or builds an AppUpgrade. The listener is read when the
 * reply arrives, so it must be set before then.
 */
package com.ft.login.update;

import android.app.Activity;

import com.ft.login.BuildConfig;
import com.ft.login.R;
import com.ft.login.bean.VersionData;
import com.ft.login.bean.VersionResponse;
import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.MoneyBoxCallback;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.NetWorkUtils;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.ToastUtils;
import com.dorvanix.AppUpgrade;

import okhttp3.Headers;

public class  UpdateHelper {

    private OnCheckUpdateListener mOnCheckUpdateListener;
    private final Activity mContext;
    /**
     * True only after a successful server reply; any failure and reset() set it back to false.
     */
    private boolean mVersionChecked;

    public UpdateHelper(Activity activity) {
        this.mContext = activity;
    }

    public void setOnCheckUpdateListener(OnCheckUpdateListener onCheckUpdateListener) {
        mOnCheckUpdateListener = onCheckUpdateListener;
    }

    public boolean isVersionChecked() {
        return mVersionChecked;
    }

    public void reset() {
        mVersionChecked = false;
    }

    /**
     * A type of 1 shows the latest-version toast when no upgrade is needed; a type of 0 reports a
     * non-mandatory result to the listener early; other values do neither.
     */
    public void versionCheck(final int type) {
        HttpSend.postStringForMoneyBox(mContext)
                .url(Constants.URL_CGI2)
                .action("/get_version")
                .buildRequestCall()
                .execute(new MoneyBoxCallback<VersionResponse>() {
                    @Override
                    public void onError(Exception e) {
                        mVersionChecked = false;
                        // The toast appears only when the device has no connection, but the
                        // listener is told of the failure in every case.
                        if (!NetWorkUtils.isConnected(mContext)) {
                            ToastUtils.showShort(mContext.getString(R.string.check_network));
                        }
                        if (mOnCheckUpdateListener != null) {
                            mOnCheckUpdateListener.onCheckUpdateFailed();
                        }
                    }

                    @Override
                    public void onServerHandleFail(int code, String errorMessage, VersionResponse response) {
                        // A failure reported by the server clears the flag like a network error
                        // but shows no toast.
                        mVersionChecked = false;
                        if (mOnCheckUpdateListener != null) {
                            mOnCheckUpdateListener.onCheckUpdateFailed();
                        }
                    }

                    @Override
                    public void onServerHandleSuccess(VersionResponse response, Headers headers) {
                        // Set before parsing, so the check counts as done even when no upgrade
                        // follows.
                        mVersionChecked = true;

                        VersionData versionData = response.getData();
                        int mandatoryUpgrade = versionData.getMandatory_upgrade();
                        LogUtil.e("hcl", "mandatoryUpgrade==" + mandatoryUpgrade);
                        String topVersion = versionData.getTop_version();
                        String title = versionData.getTitle();
                        String attach = versionData.getAttach();

                        // Silent check without a mandatory upgrade reports success right away
                        if (type == 0 && mandatoryUpgrade != 1) {
                            onCheckUpdateSuccess(false);
                        }

                        // Exact string equality means the app is current; nothing further happens,
                        // and for type 1 with a mandatory flag no success is reported.
                        if (BuildConfig.VERSION.equals(topVersion)) {
                            if (type == 1) {
                                ToastUtils.showShort(R.string.latest_version);
                            }
                            return;
                        }
                        // Compare the digits at positions 1, 3 and 5 of the six-character versions
                        if (mandatoryUpgrade != -1 && topVersion != null && topVersion.length() == 6) {
                            // A mandatory_upgrade of -1 skips this comparison, so any version
                            // string that differs leads on to an upgrade.
                            char[] localVersionChars = BuildConfig.VERSION.toCharArray();
                            String localVersionForCompare = "";
                            if (localVersionChars.length == 6) {
                                localVersionForCompare = String.valueOf(localVersionChars[1]) + localVersionChars[3] + localVersionChars[5];
                            }
                            char[] topVersionChars = topVersion.toCharArray();

                            String topVersionForCompare = "";
                            if (topVersionChars.length == 6) {
                                topVersionForCompare = String.valueOf(topVersionChars[1]) + topVersionChars[3] + topVersionChars[5];
                            }
                            if (localVersionChars.length == 6 && topVersionChars.length == 6) {
                                // Example: local digits "124" against top digits "123" gives 124 >
                                // 123, so no upgrade. Equal digit values from different strings
                                // fall through to the upgrade.
                                if (Integer.valueOf(localVersionForCompare) > Integer.valueOf(topVersionForCompare)) {
                                    if (type == 1) {
                                        ToastUtils.showShort(R.string.latest_version);
                                    }
                                    return;
                                }
                            }
                        }


                        // Turns the top version into a dotted display form from the same three
                        // positions. For example, characters '1','2','3' there give "1.2.3".
                        if (null != topVersion && topVersion.length() == 6) {
                            char[] chars = topVersion.toCharArray();
                            String formatted = "";
                            if (chars.length == 6) {
                                formatted = chars[1] + "." + chars[3] + "." + chars[5];
                            }
                            topVersion = formatted;
                        }


                        // For a mandatory upgrade, success(true) is the only success call the
                        // listener gets, even for type 0, because the early call at the silent
                        // check is skipped when mandatory_upgrade is 1.
                        boolean isMandatory = mandatoryUpgrade == 1;

                        //版本检查之后的操作
                        if (isMandatory) {
                            onCheckUpdateSuccess(true);
                        }
                        // A download_type of 2 with a market URL uses the dialog and returns;
                        // every other case hands the data to the AppUpgrade constructor, whose
                        // instance is not kept.
                        if (versionData.getDownload_type() == 2 && !StringUtils.isEmpty(versionData.getMarket_url())){
                            new AppUpgrade.BaseDialog(mContext,mContext,isMandatory,topVersion,title,attach,versionData).show();
                            return;
                        }

                        new AppUpgrade(mContext,versionData, topVersion);
                    }
                });
    }

    private void onCheckUpdateSuccess(boolean isMandatory) {
        if (mOnCheckUpdateListener != null) {
            mOnCheckUpdateListener.onCheckUpdateSuccess(isMandatory);
        }
    }

    public interface OnCheckUpdateListener {
        /**
         * isForceUpdate is true exactly when mandatory_upgrade was 1.
         */
        void onCheckUpdateSuccess(boolean isForceUpdate);

        void onCheckUpdateFailed();
    }
}
