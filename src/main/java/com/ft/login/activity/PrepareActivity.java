/*
 * Splash screen that stores device identifiers and gets runtime permissions. After a one-second
 * delay it shows one kind of start ad or goes straight to the Shadowsocks activity. The ad flow
 * starts only once checkP finds every permission in Premessions.allP granted. Otherwise the
 * permission result or the return from app settings repeats that check. The ad type from
 * AdPreference picks a local ad activity, the splash ad view, or no ad. The exits to Shadowsocks
 * go through jumpShadowsocks, which uses hasPaused and jumpPending to hold the jump while the
 * activity is stopped.
 */
package com.ft.login.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ft.login.R;
import com.ft.login.utils.AdPreference;
import com.ft.login.utils.Premessions;
import com.ft.login.utils.UdidHelper;
import com.ft.login.utils.Utils;
import com.github.shadowsocks.utils.AppUtil;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.ExitAppUtils;
import com.github.shadowsocks.utils.SharedPreferencesUtils;
import com.github.shadowsocks.utils.StringUtils;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.splash.SplashAdDisplayListener;
import com.huawei.hms.ads.splash.SplashView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class PrepareActivity extends AppCompatActivity {

    private static final String TAG = PrepareActivity.class.getSimpleName();
    /**
     * Carries the delayed ad-start and exit runnables; onDestroy clears anything still pending on
     * it.
     */
    private final Handler handler = new Handler();
    private SplashView splashAdView;
    private FrameLayout splashBg;
    /**
     * True after the jump has happened or while the activity is stopped. It keeps jumpShadowsocks
     * from starting the next screen twice.
     */
    private boolean hasPaused = false;
    // Set when the jump came due while the splash was stopped; onRestart takes it then.
    private boolean jumpPending = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        AppUtil.setFullScreen(this , true);
        splashBg = findViewById(R.id.splashBg);
        splashAdView = findViewById(R.id.splashAdView);
        // The background shows first; only onAdShowed swaps it for the ad view.
        splashBg.setVisibility(View.VISIBLE);
        splashAdView.setVisibility(View.GONE);
        // Runs before the permission check, so the uuid and date are stored even when permissions
        // are still missing.
        prepare2do();

        // When permissions are missing, checkP has already requested them and returns false, and
        // onRequestPermissionsResult continues the flow.
        if (checkP()) {
            UdidHelper.INSTANCE.ensureUdid();
            startAdPage();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    private void startAdPage(){
        // The type is read now but used in the runnable 1000 ms later. 2 opens the local ad page,
        // 3 uses the splash ad view only when EXTEND_SOURCE is "41", and any other value jumps
        // straight on.
        int adType = AdPreference.getInstance(this).getAdTypeOfStart();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(adType == 2){
                    showlocalAd();
                }else if(adType == 3){
                    if(Constants.EXTEND_SOURCE.equals("41") || Constants.EXTEND_SOURCE.equals("41")){
                        showHuaweiAd();
                    }else{
                        jumpShadowsocks();
                    }
                }else{
                    jumpShadowsocks();
                }
            }
        }, 1000);
    }

    private void showlocalAd() {
        // When Utils.adFileExists reports a file, AdPageActivity takes over and this activity
        // finishes without going through jumpShadowsocks.
        boolean isExist = Utils.adFileExists(this);
        if (isExist) {
            startActivity(new Intent(this, AdPageActivity.class));
            finish();
        } else {
            jumpShadowsocks();
        }
    }

    /**
     * Loads the splash ad into splashAdView and arms a 5000 ms timeout. Removing any pending
     * timeout first keeps only one armed. A load failure and a dismissal both call
     * jumpShadowsocks, and the timeout does too when the window has focus.
     */
    private void showHuaweiAd(){
        Log.i(TAG, "Start to load ad");
        // 添加request
        AdParam adParam = new AdParam.Builder().build();
        splashAdView.setAdDisplayListener(adDisplayListener);
        // 设置开屏默认slogan图片
        splashAdView.setSloganResId(R.drawable.bg_splash);
        // 设置音频焦点属性
        splashAdView.setAudioFocusType(1);
        splashAdView.load(Constants.AD_ID_OPEN, 1, adParam, splashAdLoadListener);
        Log.i(TAG, "End to load ad");
        timeoutHandler.removeMessages(MSG_TIMEOUT);
        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 5000);
    }

    // 广告展示事件监听
    private final SplashAdDisplayListener adDisplayListener = new SplashAdDisplayListener() {
        @Override
        public void onAdShowed() {
            // 广告显示
            Log.i(TAG, "广告显示");
            // The ad view becomes visible only once the ad is actually showing, so a slow load
            // keeps the background on screen.
            splashBg.setVisibility(View.GONE);
            splashAdView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClick() {
            // 广告被点击
            Log.i(TAG, "广告被点击");
        }
    };

    // 广告加载状态回调
    private final SplashView.SplashAdLoadListener splashAdLoadListener = new SplashView.SplashAdLoadListener() {
        @Override
        public void onAdLoaded() {
            // 广告获取成功
            Log.i(TAG, "广告获取成功");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // 广告获取失败
            Log.i(TAG, " 广告获取失败, errorCode: " + errorCode);
            // Failure, dismissal and the timeout all leave through jumpShadowsocks. Whichever runs
            // first starts the next screen, and any later call only sets jumpPending.
            jumpShadowsocks();
        }

        @Override
        public void onAdDismissed() {
            // 广告展示完毕
            Log.i(TAG, "广告展示完毕");
            jumpShadowsocks();
        }
    };

    private static final int MSG_TIMEOUT = 1001;
    /**
     * Handles MSG_TIMEOUT 5000 ms after showHuaweiAd. The jump happens only if the window has
     * focus at that moment; otherwise this message does nothing. onStop removes any pending
     * timeout.
     */
    private final Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if(hasWindowFocus()){
                jumpShadowsocks();
            }
            return false;
        }
    });

    /**
     * Loads the stored uuid into Constants.UUID. If none is stored, it builds a 32-character
     * lowercase hex string from a random UUID with the four dashes removed. The first entry of
     * AppUtil.getTestDeviceInfo replaces that when it is non-empty, and the result is saved. The
     * "date" preference is written only when empty, so it keeps the yyyy-MM-dd HH:mm:ss time of
     * the first run that found it empty. Any exception is printed and skipped.
     */
    private void prepare2do() {
        try {
            Constants.UUID = SharedPreferencesUtils.getInstance().getPreferenceValue("uuid", "");
            if (StringUtils.isEmpty(Constants.UUID)) {
                Constants.UUID = UUID.randomUUID().toString().replaceAll("-", "").toLowerCase();
                String[] deviceInfo = AppUtil.getTestDeviceInfo(this);
                if(deviceInfo != null && deviceInfo.length > 0 && !StringUtils.isEmpty(deviceInfo[0])){
                    Constants.UUID = deviceInfo[0];
                }
                SharedPreferencesUtils.getInstance().setPreferenceValue("uuid",Constants.UUID);
            }

            Date dt = new Date();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dtStringNow = fmt.format(dt);
            if (TextUtils.isEmpty(SharedPreferencesUtils.getInstance().getPreferenceValue("date", ""))) {
                SharedPreferencesUtils.getInstance().setPreferenceValue("date", dtStringNow);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Jumps at most once, and only while the activity is not stopped. The first call sets
     * hasPaused, starts Shadowsocks with FLAG_ACTIVITY_CLEAR_TOP and finishes. A call while
     * stopped sets jumpPending instead. For example, if the ad is dismissed after the user
     * switched away, onStop has already set hasPaused, so the jump waits until onRestart clears it
     * and calls back here.
     */
    private void jumpShadowsocks(){
        if (!hasPaused){
            hasPaused = true;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(PrepareActivity.this, Shadowsocks.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            jumpPending = true;
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "SplashActivity onStop.");
        // Cancelling here means a stop during the ad wait never triggers the timeout jump.
        timeoutHandler.removeMessages(MSG_TIMEOUT);
        hasPaused = true;
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing hasPaused before the pending check lets the deferred jumpShadowsocks call go
        // through.
        hasPaused = false;
        if (jumpPending) {
            jumpShadowsocks();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending ad-start and exit runnables so they cannot run after destruction.
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        // 开屏广告销毁AdView
        if (null != splashAdView) {
            splashAdView.destroyView();
        }
    }

    /**
     * Pauses and resumes the splash ad together with the activity's own pause and resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 开屏广告停止播放
        if (null != splashAdView) {
            splashAdView.pauseView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 开屏广告继续播放
        if (null != splashAdView) {
            splashAdView.resumeView();
        }
    }

    /**
     * Checked after returning from app settings. It holds only READ_PHONE_STATE, while checkP
     * checks the full Premessions.allP list.
     */
    protected String[] needPermissions = {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Request code 100 is the app-settings screen opened by startAppSettings. If READ_PHONE_STATE
     * is still denied, the dialog shows again. Otherwise checkP rechecks the full list, requesting
     * it again when needed, before the ad flow starts.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            boolean requestPermission = false;
            for (int i = 0; i < needPermissions.length; i++) {
                if (checkSelfPermission(needPermissions[i]) == PackageManager.PERMISSION_DENIED) {
                    requestPermission = true;
                    break;
                }
            }
            if (requestPermission) {
                showMissingPermissionDialog();
            } else {
                if(checkP()){
                    UdidHelper.INSTANCE.ensureUdid();
                    startAdPage();
                }
            }
        }
    }

    /**
     * Handles the 101 request made by checkP. Only the first denied entry is examined. With no
     * denial, checkP runs again and the ad flow starts once it returns true. An empty permissions
     * array, as from an interrupted request, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            Log.e("udid", "onRequestPermissionsResult " + permissions.length);
            if (permissions.length == 0) {
                return;
            }
            boolean shouldOnceAgain = false;
            boolean haveDenial = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.e("udid", permissions[i] + "未授权");
                    //false : 不再询问
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permissions[i])) {
                        // shouldShowRequestPermissionRationale is false after the user chose not
                        // to be asked again, so only the settings dialog can recover from that.
                        showMissingPermissionDialog();
                    } else {
                        shouldOnceAgain = true;
                    }
                    haveDenial = true;
                    break;
                }
            }

            if (shouldOnceAgain) {
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(Premessions.allP, 101);
                }
                return;
            }

            if (!haveDenial) {
                if(checkP()){
                    UdidHelper.INSTANCE.ensureUdid();
                    startAdPage();
                }
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so this returns true. Otherwise it
     * returns true only when no entry of Premessions.allP is denied. If any is denied, it requests
     * the full list with code 101 and returns false, leaving the next step to
     * onRequestPermissionsResult.
     */
    private boolean checkP() {
        Log.e("checkP", " SDK_INT " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean requestPermission = false;
            for (String item : Premessions.allP) {
                if (ContextCompat.checkSelfPermission(this, item) == PackageManager.PERMISSION_DENIED) {
                    requestPermission = true;
                    break;
                }
            }
            if (requestPermission) {
                requestPermissions(Premessions.allP, 101);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Not cancelable, so the user must choose: the negative button exits the app and the positive
     * one opens this app's settings page.
     */
    private void showMissingPermissionDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage("当前应用缺少必要权限。请点击\"设置\"-\"权限\"-打开所需权限。");
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitApp();
            }
        });
        dialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        // Started for result, so coming back from settings lands in onActivityResult with code
        // 100.
        startActivityForResult(intent, 100);
    }

    /**
     * The toast shows first and ExitAppUtils runs 500 ms later on handler; onDestroy clearing
     * handler before then would drop the exit.
     */
    private void exitApp() {
        Toast.makeText(this, "缺少必要权限", Toast.LENGTH_LONG).show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ExitAppUtils.getInstance().exitApp();
            }
        }, 500);
    }
}
