/*
 * Reads and writes SDK settings, each under a fixed property key, through one shared instance
 * bound to the Context from the first getInstance call. Most getters fall back to fixed defaults
 * when nothing is stored: 23 and 5 for the silence hours and 1 for GPS priority. saveTags and
 * getTags store a tag map as two parallel delimited strings and rebuild it by position. The
 * service callback is held only in memory, so it must be set again after the process restarts.
 */
package com.solbedex.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.device.PrefsHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Singleton over the stored SDK settings; most values go through PrefsHelper, while tags and the
 * install id use the "SolbeDexPrefs" file directly.
 */
public final class SolbedexPreferences {

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static SolbedexPreferences instance;
    /**
     * Kept for the instance's whole lifetime and used by every read and write.
     */
    private Context context;
    /**
     * Held only in this field and never persisted, unlike the other settings.
     */
    private SolbedexServiceCallback callback;

    private final String appKeyKey = "app_key_property";
    private final String uuidKey = "uuid_property";
    private final String devModeKey = "dev_mode_property";
    private final String tagsKey = "tags_property";
    private final String silenceStartKey = "silence_start_property";
    private final String silenceStopKey = "silence_stop_property";
    private final String installIdKey = "install_id_property";
    private final String instanceIdKey = "instance_id_property";
    private final String gpsPriorityKey = "gps_priority_property";
    private final String foregroundForcedKey = "foreground_forced_property";
    private final String notificationTitleKey = "notification_title_property";
    private final String notificationTextKey = "notification_text_property";
    private final String notificationSmallIconKey = "notification_small_icon_property";
    private final String offlineModeKey = "offline_mode_property";

    private final boolean defaultDevMode = false;
    private final boolean defaultOfflineMode = false;
    /**
     * Used both as the getter defaults and as replacements for out-of-range hours in
     * setSilenceWindow.
     */
    private final int defaultSilenceStart = 23;
    private final int defaultSilenceStop = 5;
    private final int defaultGpsPriority = 1;


    private SolbedexPreferences(Context context) {
        this.context = context;
        callback = null;
    }

    /**
     * The context argument only matters on the first call; later calls return the existing
     * instance and ignore the context they pass.
     */
    public static SolbedexPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new SolbedexPreferences(context);
        }
        return instance;
    }

    public final void setAppKey(String value) {
        PrefsHelper.setString(context, appKeyKey, value);
    }

    public final void setUuid(String value) {
        PrefsHelper.setString(context, uuidKey, value);
    }

    public final void setDevMode(boolean value) {
        PrefsHelper.setBoolean(context, devModeKey, value);
    }

    public final void setOfflineMode(boolean value) {
        PrefsHelper.setBoolean(context, offlineModeKey, value);
    }

    /**
     * Keys and values are appended in the same iteration order, so position i in one list pairs
     * with position i in the other. For example, {a=1, b=2} stores "a----b----" and "1----2----",
     * and an empty map stores two empty strings, which getTags reads back as an empty map. The
     * whole previous tag set is replaced.
     */
    public final void saveTags(Map<String, String> tags) {

        SharedPreferences.Editor prefs =
            context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();

        StringBuilder keys = new StringBuilder();
        StringBuilder values = new StringBuilder();
        String key, value;

        // keys and values are stored as two "----"-separated lists
        for (Iterator<String> iter = tags.keySet().iterator(); iter.hasNext(); ) {
            key = iter.next();
            value = tags.get(key);
            keys.append(key).append("----");
            // A null value is appended by StringBuilder as the text "null", so it comes back as
            // that string.
            values.append(value).append("----");
        }
        prefs.putString(tagsKey + "_KEYS", keys.toString());
        prefs.putString(tagsKey + "_VALUES", values.toString());

        // apply() writes to disk asynchronously, but later reads through the same
        // SharedPreferences see the new values straight away.
        prefs.apply();
    }

    /**
     * Each hour is checked on its own and must be within 0..23; for example, (25, 7) stores 23 and
     * 7, and (-1, 30) stores the defaults 23 and 5.
     */
    public final void setSilenceWindow(int start, int stop) {

        if (start < 0 || start >= 24) start = defaultSilenceStart;
        PrefsHelper.setInt(context, silenceStartKey, start);

        if (stop < 0 || stop >= 24) stop = defaultSilenceStop;
        PrefsHelper.setInt(context, silenceStopKey, stop);
    }

    /**
     * Stored in the "SolbeDexPrefs" file rather than through PrefsHelper, so getInstallId must
     * read from that same file.
     */
    public final void setInstallId(long value) {
        SharedPreferences.Editor prefs =
            context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
        prefs.putLong(installIdKey, value);
        prefs.apply();
    }

    public final void setInstanceId(String value) {
        PrefsHelper.setString(context, instanceIdKey, value);
    }

    public final void setGpsPriority(int value) {
        PrefsHelper.setInt(context, gpsPriorityKey, value);
    }

    public final void setCallback(SolbedexServiceCallback callback) {
        this.callback = callback;
    }

    public final String getAppKey() {
        return PrefsHelper.getString(context, appKeyKey);
    }

    public final String getUuid() {
        return PrefsHelper.getString(context, uuidKey);
    }

    public final boolean isDevMode() {
        return PrefsHelper.getBoolean(context, devModeKey);
    }

    public final boolean isOfflineMode() {
        return PrefsHelper.getBoolean(context, offlineModeKey);
    }

    /**
     * Traced example: "a----b----" splits into [a, b], and "1----2----" splits into [1, 2, ""],
     * which gives {a=1, b=2}. The trailing empty value is left over and ignored.
     */
    public final Map<String, String> getTags() {

        Map<String, String> tags = new HashMap<>();

        SharedPreferences prefs =
            context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);

        String keysString = prefs.getString(tagsKey + "_KEYS", "");
        String valuesString = prefs.getString(tagsKey + "_VALUES", "");
        // split drops trailing empty strings, so "a----b----" gives two keys, not three; the
        // values keep theirs (limit -1), so empty values stay paired with their keys.
        String[] keys = keysString.split("----");
        String[] values = valuesString.split("----", -1);

        // An empty first key returns an empty map; an empty value is kept as a tag value.
        if (keys.length > 0 && !keys[0].equals("")) {
            tags = new HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                // Keys without a matching value are skipped.
                if (i < values.length) {
                    tags.put(keys[i], values[i]);
                }
            }
        }
        return tags;
    }

    public final int getSilenceStart() {
        // Returns 23 when no start hour has been stored.
        return PrefsHelper.getInt(context, silenceStartKey, defaultSilenceStart);
    }

    public final int getSilenceStop() {
        // Returns 5 when no stop hour has been stored.
        return PrefsHelper.getInt(context, silenceStopKey, defaultSilenceStop);
    }

    public final long getInstallId() {
        SharedPreferences prefs =
            context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        // -1 marks an install id that has not been stored yet.
        return prefs.getLong(installIdKey, -1);
    }

    public final String getInstanceId() {
        return PrefsHelper.getString(context, instanceIdKey);
    }

    public final int getGpsPriority() {
        // Returns 1 when no priority has been stored.
        return PrefsHelper.getInt(context, gpsPriorityKey, defaultGpsPriority);
    }

    public final SolbedexServiceCallback getCallback() {
        return callback;
    }
}
