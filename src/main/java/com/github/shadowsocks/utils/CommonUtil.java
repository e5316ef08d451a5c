package com.github.shadowsocks.utils;

import android.util.Patterns;

public class CommonUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True for one or more ASCII digits and nothing else.
     */
    public static boolean isOnlyNumber(String str) {
        return str != null && str.matches("[0-9]+");
    }

    public static boolean isEmail(String str) {
        return str != null && Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }
}
