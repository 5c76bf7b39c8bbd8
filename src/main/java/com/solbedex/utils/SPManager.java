/*
 * Static helpers that read and write typed values in one private preferences file named by PREF,
 * opening it from the given Context on each call. Writes go through an editor and apply(), so the
 * in-memory value changes at once and the disk write happens in the background. Maps are stored as
 * two parallel strings, property_KEYS and property_VALUES, with every entry followed by "----".
 * putMap builds both strings in one pass over the keys, and getMap splits them back, so the i-th
 * key pairs with the i-th value.
 */
package com.solbedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SPManager {
    /**
     * Every method opens this same file with MODE_PRIVATE, so all keys share one namespace,
     * including the _KEYS and _VALUES keys made by the map methods.
     */
    private static final String PREF = "SolbeDexPrefs";

    public static String getString(Context ctx, String property) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing key returns the empty string, so a stored "" cannot be told apart from no
        // value.
        return sp.getString(property, "");
    }

    public static void putString(Context ctx, String property, String value) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putString(property, value);
        prefEditor.apply();
    }

    public static int getInteger(Context ctx, String property, int defval) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getInt(property, defval);
    }

    public static void putInteger(Context ctx, String property, int value) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putInt(property, value);
        prefEditor.apply();
    }

    public static boolean getBoolean(Context ctx, String property, boolean defval) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getBoolean(property, defval);
    }

    public static void putBoolean(Context ctx, String property, boolean value) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putBoolean(property, value);
        prefEditor.apply();
    }

    public static long getLong(Context ctx, String property, long defval) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getLong(property, defval);
    }

    public static void putLong(Context ctx, String property, long value) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putLong(property, value);
        prefEditor.apply();
    }

    /**
     * Rebuilds a map saved by putMap. For {a=1,b=2} the values string "1----2----" splits into
     * ["1","2",""], and the extra trailing element is never read because the loop runs over the
     * keys only.
     */
    public static Map<String,String> getMap(Context ctx, String property)
    {
        Map<String,String> result = new HashMap<String,String>();
        String allKeys         = "";
        String allValues       = "";
        SharedPreferences sp   = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        allKeys   = sp.getString(property+"_KEYS", "");
        allValues = sp.getString(property+"_VALUES", "");
        String[] keys          = allKeys.split("----");
        // Keeps trailing empty values, so there is a value for every key even when the last is "".
        String[] values        = allValues.split("----", -1);
        // Empty stored strings split to a single empty element and yield an empty map. A map whose
        // first key is the empty string also comes back empty.
        if(keys.length >  0 && !keys[0].equals("")) {
            result = new HashMap<String, String>();
            // Trailing empty pieces are dropped from the keys, so {a=1,b=2} stored as "a----b----"
            // gives two keys.
            for (int i = 0; i < keys.length; i++)
                result.put(keys[i], values[i]);
        }
        return result;
    }

    /**
     * Keys and values must not contain "----", or getMap splits them into the wrong pieces. A null
     * value is concatenated as the text "null" and reads back as that string. An empty map stores
     * "" under both keys.
     */
    public static void putMap(Context ctx, String property, Map<String,String> map)
    {
        SharedPreferences sp   = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        String allKeys = "";
        String allValues = "";
        Set keys = map.keySet();
        // Each value is fetched by its key in the same pass, which keeps the two strings in
        // matching order whatever order the map iterates in.
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String key = (String) i.next();
            String value = map.get(key);
            allKeys = allKeys + key + "----";
            allValues = allValues + value + "----";
        }
        prefEditor.putString(property+"_KEYS",allKeys);
        prefEditor.putString(property+"_VALUES",allValues);
        prefEditor.apply();
    }
}
