/*
 * Static wrappers that open a named private SharedPreferences file on each call and read or write
 * one key; every write ends in commit, which writes to disk before returning.
 */
package com.alvelix.lke.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写
 */
public class PrefsHelper {

    private static SharedPreferences prefs(Context context, String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String name, String key, int defValue) {
        return prefs(context, name).getInt(key, defValue);
    }

    public static void putInt(Context context, String name, String key, int value) {
        prefs(context, name).edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return prefs(context, name).getString(key, defValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).commit();
    }

    public static void removeValue(Context context, String name, String key) {
        // Removing a key that is not there leaves the file unchanged.
        prefs(context, name).edit().remove(key).commit();
    }
}
