/*
 * Reads and writes SDK settings in the "SolbeDexPrefs" preferences file. Most values go through
 * SharedPrefsHelper under fixed key names, while tags and the install id are written with a
 * SharedPreferences editor directly. Getters fall back to defaults when nothing is stored. The
 * service callback lives only in this object's memory, so it is gone after the process restarts.
 * The singleton keeps the context from the first getInstance call.
 */
package com.solbedex.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.utils.SharedPrefsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Single access point for SDK settings stored in the "SolbeDexPrefs" preferences file, plus one
 * callback kept in memory.
 */
public final class PreferenceStore {
    //props
    private final String appKeyName = "app_key_property";
    /**
     * These strings are the stored keys. Renaming one leaves values saved under the old name
     * unread.
     */
    private final String uuidName = "uuid_property";
    private final String devModeName = "dev_mode_property";
    private final String tagsName = "tags_property";
    private final String silenceStartName = "silence_start_property";
    private final String silenceStopName = "silence_stop_property";
    private final String installIdName = "install_id_property";
    private final String instanceIdName = "instance_id_property";
    private final String gpsPriorityName = "gps_priority_property";
    private final String foregroundForcedName = "foreground_forced_property";

    private final String notificationTitleName = "notification_title_property";
    private final String notificationTextName = "notification_text_property";
    private final String notificationSmallIconName = "notification_small_icon_property";

    /**
     * The silence defaults (23 and 5) apply both when a setter gets an hour outside 0–23 and when
     * nothing is stored yet.
     */
    private final boolean defaultDevMode = false;
    private final int defaultSilenceStart = 23;
    private final int defaultSilenceStop = 5;
    private final int defaultGpsPriority = 1;


    private Context context;
    private SolbedexServiceCallback callback;
    private static PreferenceStore instance = null;

    private PreferenceStore(Context context) {
        this.context = context;
        callback = null;
    }

    /**
     * Not synchronized. Later context arguments are ignored once the instance exists.
     */
    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public final void setAppKey(String appKey) {
        SharedPrefsHelper.putString(context, appKeyName, appKey);
    }

    public final void setUuid(String uuid) {
        SharedPrefsHelper.putString(context, uuidName, uuid);
    }

    public final void setDevMode(boolean devMode) {
        SharedPrefsHelper.putBoolean(context, devModeName, devMode);
    }

    // tags are stored as two "----"-separated strings: one of keys, one of values
    public final void setTags(Map<String, String> map) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
        String keys = "";
        String values = "";
        // Keys and values are appended in the same iteration, so index i in both strings forms one
        // pair. For example, {a=1, b=2} gives "a----b----" and "1----2----", in HashMap order. A
        // null value becomes the text "null" through string concatenation.
        for (String key : map.keySet()) {
            String value = map.get(key);
            keys = keys + key + "----";
            values = values + value + "----";
        }
        editor.putString(tagsName + "_KEYS", keys);
        editor.putString(tagsName + "_VALUES", values);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Each bound is checked on its own. For example, setSilenceHours(24, 6) stores 23 and 6.
     */
    public final void setSilenceHours(int silenceStart, int silenceStop) {
        if (silenceStart < 0 || silenceStart >= 24) {
            silenceStart = defaultSilenceStart;
        }
        SharedPrefsHelper.putInt(context, silenceStartName, silenceStart);
        if (silenceStop < 0 || silenceStop >= 24) {
            silenceStop = defaultSilenceStop;
        }
        SharedPrefsHelper.putInt(context, silenceStopName, silenceStop);
    }


    /**
     * Stored as a long under its own key; getInstallId reads it back with -1L as the default.
     */
    public final void setInstallId(long installId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
        editor.putLong(installIdName, installId);
        editor.apply();
    }

    public final void setInstanceId(String instanceId) {
        SharedPrefsHelper.putString(context, instanceIdName, instanceId);
    }

    public final void setGpsPriority(int gpsPriority) {
        SharedPrefsHelper.putInt(context, gpsPriorityName, gpsPriority);
    }

    /**
     * Only held in this object's memory, not written to preferences.
     */
    public final void setCallback(SolbedexServiceCallback cb) {
        callback = cb;
    }

    public final void setForegroundForced(boolean foregroundForced) {
        SharedPrefsHelper.putBoolean(context, foregroundForcedName, foregroundForced);
    }

    public final void setNotificationTitle(String title) {
        SharedPrefsHelper.putString(context, notificationTitleName, title);
    }

    public final void setNotificationText(String text) {
        SharedPrefsHelper.putString(context, notificationTextName, text);
    }

    public final void setNotificationSmallIcon(int icon) {
        SharedPrefsHelper.putInt(context, notificationSmallIconName, icon);
    }


    public final String getAppKey() {
        return SharedPrefsHelper.getString(context, appKeyName);
    }

    public final String getUuid() {
        return SharedPrefsHelper.getString(context, uuidName);
    }

    public final boolean isDevMode() {
        return SharedPrefsHelper.getBoolean(context, devModeName);
    }

    /**
     * Keys are split without a limit, which drops trailing empty strings, while values are split
     * with -1, which keeps them. For example, "a----b----" gives [a, b] and "1----2----" gives [1,
     * 2, ""], so pairing by key index ignores the extra trailing value. A stored empty value,
     * "----", gives ["", ""], so a="" survives.
     */
    public final Map<String, String> getTags() {
        Map<String, String> map = new HashMap<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        String keys = sharedPreferences.getString(tagsName + "_KEYS", "");
        String values = sharedPreferences.getString(tagsName + "_VALUES", "");
        String[] keyArray = keys.split("----");
        String[] valueArray = values.split("----", -1);
        // With no saved tags, splitting "" gives a single empty key, so this check returns an
        // empty map. Empty values are kept.
        if (keyArray.length > 0 && !keyArray[0].equals("")) {
            map = new HashMap<>();
            for (int i = 0; i < keyArray.length; i++) {
                map.put(keyArray[i], valueArray[i]);
            }
        }
        return map;
    }

    /**
     * Returns 23 when no start hour has been stored.
     */
    public final int getSilenceStart() {
        return SharedPrefsHelper.getInt(context, silenceStartName, defaultSilenceStart);
    }

    public final int getSilenceStop() {
        return SharedPrefsHelper.getInt(context, silenceStopName, defaultSilenceStop);
    }

    /**
     * Returns -1 when no install id has been stored yet.
     */
    public final long getInstallId() {
        return context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).getLong(installIdName, -1L);
    }

    public final String getInstanceId() {
        return SharedPrefsHelper.getString(context, instanceIdName);
    }

    public final int getGpsPriority() {
        return SharedPrefsHelper.getInt(context, gpsPriorityName, defaultGpsPriority);
    }

    public final SolbedexServiceCallback getCallback() {
        return callback;
    }

    public final boolean isForegroundForced() {
        return SharedPrefsHelper.getBoolean(context, foregroundForcedName);
    }

    public final String getNotificationTitle() {
        return SharedPrefsHelper.getString(context, notificationTitleName);
    }

    public final String getNotificationText() {
        return SharedPrefsHelper.getString(context, notificationTextName);
    }

    /**
     * Returns -1 when no icon has been set.
     */
    public final int getNotificationSmallIcon() {
        return SharedPrefsHelper.getInt(context, notificationSmallIconName, -1);
    }

}
