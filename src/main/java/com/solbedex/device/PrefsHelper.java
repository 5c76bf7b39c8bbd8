/*
 * Static wrappers that read and write typed values in the single private SharedPreferences file
 * "SolbeDexPrefs", fetching it again on each call. Writes use apply(), so the in-memory value
 * changes at once while the disk write happens in the background, and a read right after a set
 * already sees the new value.
 */
package com.solbedex.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A class containing methods for getting and setting objects from preferences.
 */

public final class PrefsHelper {

    /**
     * Returns the empty string, not null, for a missing key, so callers cannot tell an unset key
     * from one stored as empty.
     */
    public static String getString(Context context, String key) {
        return context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns false for a missing key, with no caller-chosen default, unlike getInt.
     */
    public static boolean getBoolean(Context context, String key) {
        return context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
