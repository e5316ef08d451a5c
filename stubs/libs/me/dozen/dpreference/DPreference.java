// Stand-in for the DPreference library (me.dozen.dpreference): preferences backed by SharedPreferences.
package me.dozen.dpreference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class DPreference {
    private final SharedPreferences prefs;

    public DPreference(Context context, String name) {
        // Reads and writes this process's SharedPreferences directly, unlike DPreference, which
        // goes through a ContentProvider so that several processes share one store.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getPrefString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setPrefString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getPrefBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setPrefBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getPrefInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setPrefInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /** Returns a copy, so callers may change it without touching the stored set. */
    public Set<String> getPrefStringSet(String key, Set<String> defValue) {
        Set<String> stored = prefs.getStringSet(key, null);
        return stored == null ? defValue : new HashSet<>(stored);
    }

    public void setPrefStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, new HashSet<>(value)).apply();
    }
}
