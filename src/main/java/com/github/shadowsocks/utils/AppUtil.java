/*
 * Static helpers for screens. They toggle the window's full-screen flag, gather the device id and
 * the Wi-Fi MAC as test-device info, and send a custom analytics event with an optional user id.
 * The MAC comes from walking the network interfaces directly.
 */
package com.github.shadowsocks.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppUtil {

    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            // Applies to this activity's window only; clearFlags in the other branch undoes it.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * {device id (ANDROID_ID), wlan0 MAC}; either is "" when it cannot be read.
     */
    public static String[] getTestDeviceInfo(Context context) {
        String[] deviceInfo = new String[2];
        // A null id is turned into "", so the array never holds null.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceInfo[0] = androidId == null ? "" : androidId;
        deviceInfo[1] = getMac();
        return deviceInfo;
    }

    /**
     * Custom event for the analytics SDK, with the user id attached when one is given.
     */
    public static void statisticalEvent(Context context, String userId, String eventId) {
        Map<String, String> map = new HashMap<>();
        // A null or empty id is left out rather than sent as an empty value.
        if (!TextUtils.isEmpty(userId)) {
            map.put("user_id", userId);
        }
        MobclickAgent.onEvent(context, eventId, map);
    }

    /**
     * Only the interface named wlan0 counts, in any letter case. Returns "" when it is absent, has
     * no hardware address, or the lookup throws.
     */
    private static String getMac() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(":");
                    }
                    // b & 0xff gives 0–255, so each byte prints as two lowercase digits; bytes
                    // 0x0A, 0xFF give "0a:ff".
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
