/*
 * A lazily created singleton over one private preferences file. It offers typed getters and
 * setters by key, plus named accessors for a few fixed keys. Every write goes through apply: reads
 * on this instance see it at once, and the file is written in the background.
 */
package com.github.shadowsocks.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.shadowsocks.ShadowsocksApplication;

/**
 * The app's own settings file ("share_data"): device id, first-start date, download flag, coupon
 * progress, the saved server configs and the times tips were shown.
 */
public class SharedPreferencesUtils {

    private static final String FILE_NAME = "share_data";
    private static final String KEY_SHARE_TIP_SHOW_TIME = "share_tip_show_time";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_BIND_DIALOG_AT_VIP_SET = "has_shown_bind_dialog_at_vip_set_page";

    /**
     * Built on the first getInstance from ShadowsocksApplication.getContext(). It must not be
     * called before ShadowsocksApplication.onCreate has set app.
     */
    private static SharedPreferencesUtils instance;

    private final SharedPreferences mPreferences;

    private SharedPreferencesUtils(Context context) {
        mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling first at the same time cannot build two instances.
     */
    public static synchronized SharedPreferencesUtils getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesUtils(ShadowsocksApplication.getContext());
        }
        return instance;
    }

    /**
     * Each typed getter must match the type the key was stored with; reading an int key as a
     * String throws ClassCastException.
     */
    public String getPreferenceValue(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public boolean getPreferenceValue(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public int getPreferenceValue(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    /**
     * apply updates the in-memory values at once and writes the file asynchronously, so the caller
     * is never blocked on disk.
     */
    public void setPreferenceValue(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void setPreferenceValue(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void setPreferenceValue(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Milliseconds since the epoch of the last share tip, 0 if never shown.
     */
    public long getShareTipShowTime() {
        // Stored as a long of System.currentTimeMillis, so a caller can subtract it from the
        // current time to measure how long ago the tip was shown.
        return mPreferences.getLong(KEY_SHARE_TIP_SHOW_TIME, 0L);
    }

    public void updateShareTipShowTime() {
        mPreferences.edit().putLong(KEY_SHARE_TIP_SHOW_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * The saved server configs as JSON, "" when none were saved.
     */
    public String getConfigString() {
        return mPreferences.getString(KEY_CONFIG, "");
    }

    public void setConfigString(String json) {
        mPreferences.edit().putString(KEY_CONFIG, json).apply();
    }

    public boolean getHasShownBindDialogAtVipSetPage() {
        // false until set, so on a fresh install the dialog counts as not yet shown.
        return mPreferences.getBoolean(KEY_BIND_DIALOG_AT_VIP_SET, false);
    }

    public void setHasShownBindDialogAtVipSetPage(boolean shown) {
        mPreferences.edit().putBoolean(KEY_BIND_DIALOG_AT_VIP_SET, shown).apply();
    }
}
