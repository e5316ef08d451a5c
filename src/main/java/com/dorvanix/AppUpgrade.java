/*
 * Runs an in-app upgrade from a VersionData record, and the constructor starts it at once. It sets
 * up the version-check library to download the APK from the record's URL, with BaseDialog as the
 * prompt and ProgressDia as the dialog shown during the download. Cancelling the prompt ends the
 * app only when the upgrade is mandatory. After a successful download a one-second Timer checks
 * whether this app's package is current. Once it is, the Handler stops the timer and posts an
 * InstallEvent on the default EventBus.
 */
package com.dorvanix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.CustomDownloadingDialogListener;
import com.ft.login.R;
import com.ft.login.activity.H5Activity;
import com.ft.login.activity.helper.ConfigsHelper;
import com.ft.login.bean.VersionData;
import com.ft.login.event.InstallEvent;
import com.ft.login.utils.Utils;
import com.github.shadowsocks.utils.ExitAppUtils;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.SharedPreferencesUtils;
import com.github.shadowsocks.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.dorvanix.vpnconnection.VpnConnectedManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class AppUpgrade {
    private final Activity mContext;
    public boolean returnFlag = false;

    /**
     * Building an instance starts the whole flow, and the activity is kept for exit handling, the
     * foreground check and launching pages.
     */
    public AppUpgrade(Activity activity, VersionData versionData, String new_version) {
        this.mContext = activity;
        showUpgradeDialog(versionData, new_version);
    }

    private void showUpgradeDialog(VersionData versionData, String new_version) {
        LogUtil.e("hcl", "versionData==" + versionData +"new_version=="+new_version);
        // A null record ends the flow here, so no dialog is shown and nothing is downloaded.
        if (versionData == null){
            return;
        }
        LogUtil.e("hcl", "showUpgradeDialog");
        // Only the value 1 means mandatory, so 0 or any other value gives an optional upgrade.
        boolean isFroceUpgrade = versionData.getMandatory_upgrade() == 1;
        String url = versionData.getDownload_url();
        String title = versionData.getTitle();
        String attach = versionData.getAttach();
        String apkName = com.github.shadowsocks.utils.Constants.APP_NAME;
        // The dialog lambda gets the library's context for building the view, and also gets the
        // activity so the connect-manager page opens from it; executeMission(mContext) starts the
        // mission.
        AllenVersionChecker
                .getInstance().downloadOnly(UIData.create().setDownloadUrl(url))
                .setShowNotification(false)
                .setForceRedownload(true)// 强制重新下载 不管之前是否已下载
                .setApkName(apkName)// 设置文件名
                .setCustomVersionDialogListener((context, versionBundle) -> new BaseDialog(context, mContext, isFroceUpgrade, new_version, title, attach, versionData))
                .setOnCancelListener(() -> {
                    exitApp(isFroceUpgrade);
                })
                .setCustomDownloadingDialogListener(new CustomDownloadingDialogListener() {
                    @Override
                    public Dialog getCustomDownloadingDialog(Context context, int progress, UIData versionBundle) {
                        // ProgressDia cannot be cancelled, so the user cannot dismiss it while the
                        // download runs.
                        return new ProgressDia(context);
                    }

                    @Override
                    public void updateUI(Dialog dialog, int progress, UIData versionBundle) {
                        // Both lookups need custom_download_layout to hold these ids; a progress
                        // value of 42 sets the bar to 42 and the label to "42%".
                        TextView tv_progress = dialog.findViewById(R.id.tv_progress);
                        ProgressBar pb = dialog.findViewById(R.id.pb);
                        pb.setProgress(progress);
                        tv_progress.setText(progress + "%");
                    }
                })
                .setApkDownloadListener(new APKDownloadListener() {
                    @Override
                    public void onDownloading(int process) {
                    }

                    @Override
                    public void onDownloadSuccess(File file) {
                        Log.e("hcl", "time before==" + System.currentTimeMillis());
                        // Stores "isDownload" as true in shared preferences for code elsewhere to
                        // read.
                        SharedPreferencesUtils.getInstance().setPreferenceValue("isDownload", true);
                        // Installation is not started here; it waits for the polling timer to see
                        // the app in the foreground.
                        startInstallTimer();
                    }

                    @Override
                    public void onDownloadFail() {
                    }
                })
                .executeMission(mContext);
    }

    /**
     * For an optional upgrade this does nothing. For a mandatory one it stops the VPN if running,
     * cancels the library's missions and reports the process end to analytics, and only then
     * exits.
     */
    private void exitApp(Boolean isFroceUpgrade) {
        if (isFroceUpgrade) {
            if (VpnConnectedManager.getInstance().isRunning()) {
                VpnConnectedManager.getInstance().stop();
            }
            AllenVersionChecker.getInstance().cancelAllMission(mContext);
            MobclickAgent.onKillProcess(mContext);
            Log.e("hcl", "time==" + System.currentTimeMillis());
            ExitAppUtils.getInstance().exitApp();
        }
    }

    private Timer mInstallTimer;
    private static final int MSG_WHAT_INSTALL = 100;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs AppUpgrade, so
     * handleMessage runs there and not on the Timer's background thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT_INSTALL) {
                // The timer is cancelled before the event is posted, so later ticks are stopped
                // once the first install message arrives.
                stopInstallTimer();
                EventBus.getDefault().post(new InstallEvent());
            }
        }
    };

    private class ProgressDia extends Dialog {
        public ProgressDia(@NonNull Context context) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.custom_download_layout);
            setCanceledOnTouchOutside(false);
            setCancelable(false);
        }
    }

    /**
     * Builds the upgrade prompt from the record and sets the button labels; its click listeners
     * depend on the download type.
     */
    public static class BaseDialog extends Dialog {
        public BaseDialog(Context context, Activity mContext, boolean isFroceUpgrade, String new_version, String title, String attach, VersionData versionData) {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.custom_upgrade_dialog_layout);
            setCanceledOnTouchOutside(false);
            setCancelable(isFroceUpgrade);
            TextView titleTv = findViewById(R.id.msg_title_tv);
            TextView contentTv = findViewById(R.id.msg_con_tv);
            // With no title, the heading becomes the new_version string followed by the version,
            // and the body is hidden even if attach has text.
            if (StringUtils.isEmpty(title)) {
                titleTv.setText(context.getString(R.string.new_version) + new_version);
                contentTv.setVisibility(View.GONE);
            } else {
                // The double-backslash forms must be replaced first. The text \\n becomes a
                // newline, but if \n were replaced first it would leave a stray backslash before
                // the newline.
                titleTv.setText(title.replace("\\\\n", "\n")
                        .replace("\\\\t", "\t")
                        .replace("\\n", "\n")
                        .replace("\\t", "\t"));
                if (StringUtils.isEmpty(attach)) {
                    contentTv.setVisibility(View.GONE);
                } else {
                    contentTv.setText(attach.replace("\\\\n", "\n")
                            .replace("\\\\t", "\t")
                            .replace("\\n", "\n")
                            .replace("\\t", "\t"));
                }
            }
            Button cancelBtn = findViewById(R.id.versionchecklib_version_dialog_cancel);
            Button confirmBtn = findViewById(R.id.versionchecklib_version_dialog_commit);
            if (isFroceUpgrade) {
                cancelBtn.setText(R.string.out);
            } else {
                cancelBtn.setText(R.string.cancel);
            }
            confirmBtn.setText(R.string.upgrade);
            // Only download type 2 gets listeners here: confirm opens the market URL in a browser,
            // and cancel either exits or dismisses. For other types this constructor sets no click
            // listeners on these two buttons.
            if (versionData.getDownload_type() == 2) {
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openInBrowser(context, versionData.getMarket_url());
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When mandatory, cancel stops a running VPN and exits the app; otherwise
                        // it only closes the dialog.
                        if (isFroceUpgrade) {
                            if (VpnConnectedManager.getInstance().isRunning()) {
                                VpnConnectedManager.getInstance().stop();
                            }
                            ExitAppUtils.getInstance().exitApp();
                        } else {
                            dismiss();
                        }
                    }
                });
            }
            String connectManagerUrl = ConfigsHelper.INSTANCE.getConnectManagerUrl();
            View connectManagerBtn = findViewById(R.id.btn_connect_manager);
            // The connect-manager button is shown only when a URL is configured.
            if (connectManagerUrl.isEmpty()) {
                connectManagerBtn.setVisibility(View.GONE);
            } else {
                connectManagerBtn.setVisibility(View.VISIBLE);
                connectManagerBtn.setOnClickListener(view -> {
                    String title_view = getContext().getString(R.string.connect_manager);
                    H5Activity.launch(mContext, title_view, connectManagerUrl);
                });
            }
        }
    }


    /**
     * The first tick runs after 1000 ms, then one runs every 1000 ms on the Timer's own thread,
     * until stopInstallTimer cancels it.
     */
    private void startInstallTimer() {
        mInstallTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // When the app is not in the foreground the tick does nothing and the timer keeps
                // polling.
                if (isForeground()) {
                    Message message = Message.obtain();
                    message.what = MSG_WHAT_INSTALL;
                    mHandler.sendMessage(message);
                }
            }
        };
        mInstallTimer.schedule(task, 1000, 1000);
    }

    private void stopInstallTimer() {
        if (mInstallTimer != null) {
            mInstallTimer.cancel();
            mInstallTimer = null;
        }
    }

    /**
     * Returns true only when Utils.getCurrentPkgName gives a non-empty name equal to this app's
     * package name; an empty or null name gives false.
     */
    private boolean isForeground() {
        ActivityManager.RunningTaskInfo info = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1)
                .get(0);
        ComponentName componentName = info.topActivity;
        String current_pkg_name = Utils.getCurrentPkgName(mContext);
        LogUtil.e("hcl", "isForeground==" + current_pkg_name);
        if (!TextUtils.isEmpty(current_pkg_name) && current_pkg_name.equals(mContext.getPackageName())) {
            return true;
        } else {
            return false;
        }
    }

}
