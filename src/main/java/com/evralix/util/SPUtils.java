/*
 * Writes one key-value pair per call into the SDK's private preferences file, picking the typed
 * setter from the value's runtime type.
 */
package com.evralix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores values in the SDK's shared preferences file.
 */
public class SPUtils {
    private static final String FILE_NAME = "evralix_sdk";

    /**
     * Stores by the value's type; types other than String, Integer, Boolean, Long and Float are
     * stored as their toString.
     */
    public static void put(Context context, String key, Object value) {
        // The preferences are fetched on every call, in private mode, so only this app can read
        // them.
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A Double 1.5 is stored as the string "1.5"; a null value fails every instanceof test
            // and then throws a NullPointerException here.
            editor.putString(key, value.toString());
        }
        // apply returns before the write reaches disk and reports no result.
        editor.apply();
    }
}
