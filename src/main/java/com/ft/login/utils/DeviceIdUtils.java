package com.ft.login.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.github.shadowsocks.ShadowsocksApplication;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * The device identifiers that go into the device id. Each returns null (or "") when the system
 * does not give it out, so the id is built from whatever is available.
 */
public class DeviceIdUtils {
    private static final String TAG = "DeviceIdUtils";

    public static String getAndroidID() {
        String id = Settings.Secure.getString(ShadowsocksApplication.app.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Needs READ_PHONE_STATE; newer systems refuse it to normal apps, which gives null.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return null;
            return tm.getDeviceId();
        } catch (Exception e) {
            Log.e(TAG, "getIMEI: " + e.getMessage());
            return null;
        }
    }

    /**
     * The hardware address of the wlan0 interface, e.g. "02:00:00:00:00:00"; null when there is
     * no such interface.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) continue;
                byte[] mac = nif.getHardwareAddress();
                if (mac == null || mac.length == 0) return null;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMacAddress: " + e.getMessage());
        }
        return null;
    }
}
