/*
 * Static wrappers over the default SharedPreferences of the application instance, so code without
 * a context can read, write and watch the settings. Each call looks the preferences up again, so
 * MainApplication.onCreate must have run first.
 */
package com.jalbeno.screenrecorder.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalbeno.screenrecorder.MainApplication;

/**
 * The app's default preferences, the same file the settings page writes.
 */
public class PreferenceUtil {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
    }

    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds these listeners only weakly, so a caller must keep its own
        // reference for callbacks to keep coming.
        preferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    /**
     * A switch that is off while unset.
     */
    public static boolean isEnabled(String key) {
        return getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        // apply changes the in-memory value at once and writes to disk in the background;
        // registered listeners are notified of the change.
        preferences().edit().putBoolean(key, value).apply();
    }
}
