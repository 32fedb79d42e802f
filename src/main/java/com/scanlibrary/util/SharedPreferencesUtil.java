/*
 * Reads and writes booleans, ints and strings in the private preferences file scanner_pro_sp,
 * looked up through the application context on each call. Writes use apply, so they are saved to
 * disk in the background and the method returns at once.
 */
package com.scanlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String SP_NAME = "scanner_pro_sp";

    private static SharedPreferences getSp(Context context) {
        return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Reading a key that was stored with another type throws ClassCastException.
        return getSp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getSp(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getSp(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getSp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).apply();
    }
}
