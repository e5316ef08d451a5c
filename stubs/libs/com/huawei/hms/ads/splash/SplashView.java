// Stand-in for Huawei HMS Ads (com.huawei.hms.ads.splash.SplashView): a splash ad view that has no ad
// service behind it, so every load reports "no ad" to the load listener and nothing is ever shown.
package com.huawei.hms.ads.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.huawei.hms.ads.AdParam;

public class SplashView extends FrameLayout {
    private static final String TAG = "SplashView";
    /** Error code reported for every load: no ad is available. */
    private static final int ERROR_CODE_NO_AD = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SplashAdDisplayListener displayListener;
    private int sloganResId;
    private int audioFocusType;

    public interface SplashAdLoadListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);

        void onAdDismissed();
    }

    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdDisplayListener(SplashAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setSloganResId(int resId) {
        sloganResId = resId;
    }

    public void setAudioFocusType(int type) {
        audioFocusType = type;
    }

    /** Reports onAdFailedToLoad on the main thread after the call returns; no ad is fetched or shown. */
    public void load(String adId, int orientation, AdParam adParam, final SplashAdLoadListener listener) {
        Log.i(TAG, "load " + adId + ": no ad service, reporting no ad");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_AD);
                }
            }
        });
    }

    public void pauseView() {
    }

    public void resumeView() {
    }

    /** Drops a pending load report and the listener. */
    public void destroyView() {
        mainHandler.removeCallbacksAndMessages(null);
        displayListener = null;
    }
}
