package com.ft.login.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

/**
 * The runtime permissions the app asks for at start, and the VPN permission check before a
 * connect.
 */
public class Premessions {

    /**
     * Storage holds the device id file (see UdidHelper); the phone state adds the IMEI to it.
     */
    public static final String[] allP = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * True when the app may already run a VPN. Otherwise the system consent screen is started for
     * requestCode and false is returned; the answer arrives in the activity's onActivityResult.
     */
    public static boolean hasVpnPermission(Activity activity, int requestCode) {
        Intent intent = VpnService.prepare(activity);
        if (intent == null) {
            return true;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e("Premessions", "no VPN consent screen: " + e.getMessage());
        }
        return false;
    }
}
