/*
 * Logs under one fixed tag; e(Throwable) also passes the throwable, so its stack trace is logged.
 */
package com.github.shadowsocks.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void loge(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
