/*
 * Stores and reads strings in the private share_data preferences file. put writes with apply,
 * which updates the in-memory values at once, so a get right after it already sees the new value.
 */
package com.valvoto.temperature.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across starts in the app's SharedPreferences.
 */
public class SPUtil {
    private static final String FILE_NAME = "share_data";

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String get(Context context, String key, String defaultValue) {
        // Gives defaultValue when the key was never stored.
        return prefs(context).getString(key, defaultValue);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
