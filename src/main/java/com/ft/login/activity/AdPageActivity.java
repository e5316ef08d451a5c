/*
 * Shows a full-screen splash ad loaded from AdPreference, then opens the Shadowsocks activity. The
 * ad image is read from a file under the external cache, named by the MD5 of its URL, and the show
 * is reported only when that file exists. Two separate clocks use displaySecond: a delayed Handler
 * post does the navigation, and a CountDownTimer only updates the on-screen number. Tapping skip
 * or the ad records a behavior report first; startMainPage then cancels both clocks and finishes,
 * so navigation happens once.
 */
package com.ft.login.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.ft.login.R;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.AdPageData;
import com.ft.login.utils.AdPreference;
import com.github.shadowsocks.utils.MD5Utils;

import java.io.File;

/**
 * <p>
 * 广告页
 * </p>
 *
 */
public class AdPageActivity extends BaseActivity {
    /**
     * Seconds to show the ad; stays 5 unless the stored ad gives a nonzero countdown.
     */
    private int displaySecond = 5;
    private AdPageData adPageData;
    private final Handler handler = new Handler();
    private CountDownTimer countDownTimer;
    private TextView count_down_tv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate, so it is applied before the base class's own setup.
        fullScreen();
        super.onCreate(savedInstanceState);
        findViewById(R.id.ad_layout).setOnClickListener(this);
        findViewById(R.id.go_to_main).setOnClickListener(this);
        count_down_tv = findViewById(R.id.count_down_tv);
        // Must run before startCountDownTimer, because it sets displaySecond, which fixes the
        // timer's length.
        init();
        startCountDownTimer();
    }

    private void init() {
        adPageData = AdPreference.getInstance(getApplicationContext()).getAdPage();
        Log.e("TAG", "adPage: " + adPageData.toString());

        // A countdown of 0 keeps the default, so an ad with countdown 3 shows for 3 seconds and
        // one with 0 shows for 5.
        if (adPageData.getCountdown()!=0){
            displaySecond = adPageData.getCountdown();
        }
        count_down_tv.setText(String.valueOf(displaySecond));
        String img_url = AdPreference.getInstance(getApplicationContext()).getAdPage().getImg_url();
        // The same URL always hashes to the same name, so the cached file is found at <external
        // cache>/Ad/<md5 of url>.
        String img_md5 = MD5Utils.md5(img_url);
        String savePath = getExternalCacheDir() + "/Ad/" + img_md5;

        ImageView image = findViewById(R.id.ad_image);
        File file = new File(savePath);
        if (file.exists()) {
            // GIFs are handed to Glide as a File so they can animate; other images are first
            // decoded into a Bitmap.
            if (img_url.endsWith(".gif")) {
                Glide.with(AdPageActivity.this).load(file).into(image);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(savePath);
                Glide.with(AdPageActivity.this).load(bitmap).into(image);
            }
            //开屏广告上报,3展示
            AdPreference.getInstance(this).saveAdBehaviorReport(adPageData.getId(), "3");
        }
        // Auto-advance after displaySecond * 1000 ms (5000 ms by default), whether or not the
        // image was shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainPage(false);
            }
        }, displaySecond * 1000);
    }

    private void startCountDownTimer() {
        countDownTimer = new CountDownTimer(displaySecond * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows remaining whole seconds rounded up: 4999 ms left gives 4 + 1 = 5, and 300
                // ms gives 1.
                count_down_tv.setText(String.valueOf(millisUntilFinished / 1000 + 1));
            }

            @Override
            public void onFinish() {
                // The timer does no navigation; the Handler post in init does.
                cancel();
            }
        };
        countDownTimer.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ad_page;
    }

    @Override
    protected void mOnClick(View view) {
        if (view.getId() == R.id.go_to_main) {
            //开屏广告上报,2跳过
            AdPreference.getInstance(this).saveAdBehaviorReport(adPageData.getId(), "2");
            startMainPage(false);
        } else if (view.getId() == R.id.ad_layout) {
            //开屏广告上报,4点击
            AdPreference.getInstance(this).saveAdBehaviorReport(adPageData.getId(), "4");
            // Act types 1 and 3 only record the click; any other type leaves through
            // startMainPage(true).
            if (adPageData.getAct_type() != 1 && adPageData.getAct_type() != 3) {
                //H5页面 或者本地跳转
                startMainPage(true);
            }
        }
    }

    private void startMainPage(boolean isAd) {
        // The main page is always started, and an ad target, when built, is stacked above it, so
        // backing out of the target lands on the main page.
        Intent intent = new Intent(this, Shadowsocks.class);
        if (isAd) {
            Intent intentAd = null;
            if (adPageData.getAct_type() == 4) {
                try {
                    // For act type 4, jump_url holds a class name; if it does not resolve,
                    // intentAd stays null and only the main page opens.
                    Class<?> cls = Class.forName(adPageData.getJump_url());
                    intentAd = new Intent(this, cls);
                } catch (ClassNotFoundException e) {
                }
            } else if (adPageData.getAct_type() == 5) {
                intentAd = new Intent(this, H5Activity.class);
                intentAd.putExtra("page", adPageData.getJump_url());
            } else if (adPageData.getAct_type() == 2){
                // For act type 2, the URL is handed to whatever app handles ACTION_VIEW for it.
                intentAd = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(adPageData.getJump_url());
                intentAd.setData(uri);
            }
            if (intentAd != null) {
                startActivities(new Intent[]{intent, intentAd});
            } else {
                startActivity(intent);
            }
        } else {
            startActivity(intent);
        }

        // Cancels the pending delayed post, so a skip or click cannot be followed by a second
        // launch of the main page.
        destory();
        finish();
    }

    /**
     * Repeated calls are harmless: the timer reference is nulled after cancel and removing
     * callbacks twice has no effect.
     */
    private void destory(){
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Also cancels both clocks when the activity is destroyed without navigating.
        destory();
        super.onDestroy();
    }
}
