// Stand-in for Huawei HMS Ads (com.huawei.hms.ads.splash.SplashAdDisplayListener): splash ad display events.
package com.huawei.hms.ads.splash;

public interface SplashAdDisplayListener {
    void onAdShowed();

    void onAdClick();
}
