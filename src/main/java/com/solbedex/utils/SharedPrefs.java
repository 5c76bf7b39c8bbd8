/*
 * Static helpers that read and write single values in the app's private SolbeDexPrefs file, opened
 * by name on each call. Puts use apply(), which updates the in-memory copy at once and writes to
 * disk in the background, so a read right after a put sees the new value.
 */
package com.solbedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefs {

    public static String getString(Context context, String key) {
        // Every helper uses the same private file, SolbeDexPrefs, so keys are shared across types;
        // a key written as an int and then read as a String throws ClassCastException.
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        // A missing key yields "", so an unset key can't be told apart from one stored as "".
        return sp.getString(key, "");
    }

    /**
     * A null value removes the key, so a later getString returns "".
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        // defaultValue is returned only when the key is absent.
        return sp.getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        // A missing key reads as false, the same as a stored false.
        return sp.getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }
}
