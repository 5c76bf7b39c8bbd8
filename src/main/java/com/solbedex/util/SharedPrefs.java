/*
 * Static helpers that read and write single string and int entries by key. Each call opens the
 * preferences file again rather than holding a reference.
 */
package com.solbedex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in the private "SolbeDexPrefs" file; writes use apply(), so they are
 * asynchronous.
 */
public final class SharedPrefs {
  public static String getString(Context context, String key) {
    SharedPreferences prefs = context.getSharedPreferences(
        "SolbeDexPrefs", Context.MODE_PRIVATE);
    // An absent key returns an empty string rather than null, so an unset key and a stored empty
    // value look alike.
    return prefs.getString(key, "");
  }

  public static void putString(Context context, String key, String value) {
    SharedPreferences.Editor editor = context.getSharedPreferences(
        "SolbeDexPrefs", Context.MODE_PRIVATE).edit();
    editor.putString(key, value);
    // apply() updates the in-memory copy at once, so a read right after this call sees the new
    // value before the disk write finishes.
    editor.apply();
  }

  /**
   * Returns defValue when the key is absent; getInt throws ClassCastException if the key holds
   * another type.
   */
  public static int getInt(Context context, String key, int defValue) {
    SharedPreferences prefs = context.getSharedPreferences(
        "SolbeDexPrefs", Context.MODE_PRIVATE);
    return prefs.getInt(key, defValue);
  }

  public static void putInt(Context context, String key, int value) {
    SharedPreferences.Editor editor = context.getSharedPreferences(
        "SolbeDexPrefs", Context.MODE_PRIVATE).edit();
    editor.putInt(key, value);
    editor.apply();
  }
}
