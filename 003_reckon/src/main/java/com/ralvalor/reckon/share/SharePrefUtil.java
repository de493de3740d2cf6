/*
 * Wraps one app-private SharedPreferences file, so every caller shares the same keys. For example,
 * the ip and port strings are read back by Constants.getServerAddress.
 */
package com.ralvalor.reckon.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储工具，所有数据存在同一个私有的 SharedPreferences 文件中
 */
public class SharePrefUtil {
    private static final String FILE_NAME = "reckon_share_pref";

    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's UID.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getSharedPreferences(context).getString(key, defValue);
    }

    public static void saveString(Context context, String key, String value) {
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // getString right after sees the new value.
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        // Reading a key stored under another type, such as a saved String read with getInt, throws
        // ClassCastException.
        return getSharedPreferences(context).getInt(key, defValue);
    }

    public static void saveInt(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
