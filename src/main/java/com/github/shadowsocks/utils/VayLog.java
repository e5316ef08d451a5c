/*
 * Wraps Log.e for errors; String.valueOf turns a null message into the text "null".
 */
package com.github.shadowsocks.utils;

import android.util.Log;

public class VayLog {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
