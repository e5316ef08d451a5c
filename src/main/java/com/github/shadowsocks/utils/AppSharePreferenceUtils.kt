/*
 * Reads and writes single values in one SharedPreferences file that is opened once, when the
 * object is first used. Getters return the given default when a key is missing.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.content.SharedPreferences
import com.github.shadowsocks.ShadowsocksApplication

object AppSharePreferenceUtils {
    private val mPreferences: SharedPreferences

    init {
        val context = ShadowsocksApplication.getContext()
        // Android's default shared preferences use this same file name, so those values are shared
        // with this object.
        mPreferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return mPreferences.getInt(key, defaultValue)
    }

    fun setInt(key: String, value: Int) {
        // apply writes to disk in the background, but a read made right after the call already
        // sees the new value in memory.
        mPreferences.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return mPreferences.getBoolean(key, defaultValue)
    }

    fun setBoolean(key: String, value: Boolean) {
        mPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Returns a nullable String because the platform getString result is passed through unchanged.
     */
    fun getString(key: String, defaultValue: String): String? {
        return mPreferences.getString(key, defaultValue)
    }

    fun setString(key: String, value: String) {
        mPreferences.edit().putString(key, value).apply()
    }
}
