/*
 * A process-wide singleton for persisted SDK settings. Most values go through SharedPrefs helpers
 * under fixed keys, while tags and the install id are written straight to the "SolbeDexPrefs"
 * SharedPreferences file. It also holds a service callback in memory only. Getters supply defaults
 * when nothing is stored: silence hours 23 and 5, GPS priority 1, and -1 for both the install id
 * and the notification icon.
 */
package com.solbedex.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbedex.utils.SharedPrefs;
import com.solbedex.callbacks.SolbedexServiceCallback;

import java.util.HashMap;
import java.util.Map;

public final class SolbedexPreferences {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SolbedexPreferences instance;
    private Context context;
    /**
     * Held only in memory, so it is null again after a process restart until setServiceCallback is
     * called.
     */
    private SolbedexServiceCallback serviceCallback;

    private SolbedexPreferences(Context _context) {

        context = _context;
        serviceCallback = null;

    }

    public static SolbedexPreferences getInstance(Context _context) {

        // Only the first caller's context is kept; the argument is ignored on every later call.
        if (instance == null) {
            instance = new SolbedexPreferences(_context);
        }
        return instance;

    }

    // Default properties
    private final String appKeyProperty = "app_key_property";
    private final String uuidProperty = "uuid_property";
    private final String devModeProperty = "dev_mode_property";
    private final String tagsProperty = "tags_property";
    private final String silenceStartProperty = "silence_start_property";
    private final String silenceStopProperty = "silence_stop_property";
    private final String installIdProperty = "install_id_property";
    private final String instanceIdProperty = "instance_id_property";
    private final String gpsPriorityProperty = "gps_priority_property";
    private final String foregroundForcedProperty = "foreground_forced_property";
    private final String notificationTitleProperty = "notification_title_property";
    private final String notificationTextProperty = "notification_text_property";
    private final String notificationSmallIconProperty = "notification_small_icon_property";

    // Default values
    private final boolean defaultDevMode = false;
    private final int defaultSilenceStart = 23;
    private final int defaultSilenceStop = 5;
    private final int defaultGpsPriority = 1;

    // Setters
    public final void setAppKey(String _appKey) {
        SharedPrefs.putString(context, appKeyProperty, _appKey);
    }

    public final void setUuid(String _uuid) {
        SharedPrefs.putString(context, uuidProperty, _uuid);
    }

    public final void setDevMode(boolean _devMode) {
        SharedPrefs.putBoolean(context, devModeProperty, _devMode);
    }

    public final void setTags(Map<String, String> _tags) {
        // Tags go under the "SolbeDexPrefs" file as two parallel strings, each entry followed by
        // "----". For example {a=1} is stored as "a----" and "1----".
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        String keysString = "";
        String valuesString = "";
        // Keys and values must not contain "----", or getTags will split them wrongly. A null
        // value is written as the text "null" by string concatenation.
        for (String s : _tags.keySet()) {
            String v = _tags.get(s);
            keysString += s + "----";
            valuesString += v + "----";
        }
        e.putString(tagsProperty + "_KEYS", keysString);
        e.putString(tagsProperty + "_VALUES", valuesString);
        // apply saves to disk asynchronously, but readers of the same SharedPreferences see the
        // change at once.
        e.apply();
    }

    public final void setSilenceHours(int _start, int _stop) {
        // Each bound is checked on its own against 0 to 23. For example, setSilenceHours(25, 6)
        // stores 23 and 6.
        if (_start >= 0 && _start < 24) {
            SharedPrefs.putInt(context, silenceStartProperty, _start);
        } else {
            SharedPrefs.putInt(context, silenceStartProperty, defaultSilenceStart);
        }

        if (_stop >= 0 && _stop < 24) {
            SharedPrefs.putInt(context, silenceStopProperty, _stop);
        } else {
            SharedPrefs.putInt(context, silenceStopProperty, defaultSilenceStop);
        }
    }

    public final void setInstallId(long _installID) {
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putLong(installIdProperty, _installID);
        e.apply();
    }

    public final void setInstanceId(String _instanceId) {
        SharedPrefs.putString(context, instanceIdProperty, _instanceId);
    }

    public final void setGpsPriority(int _priority) {
        // No range check is done here. SolbedexGPSManager maps any value other than 0, 1 or 2 to
        // balanced power.
        SharedPrefs.putInt(context, gpsPriorityProperty, _priority);
    }

    public final void setServiceCallback(SolbedexServiceCallback _callback) {
        this.serviceCallback = _callback;
    }

    public final void setForegroundForced(boolean _foregroundForced) {
        SharedPrefs.putBoolean(context, foregroundForcedProperty, _foregroundForced);
    }

    public final void setNotificationTitle(String _title) {
        SharedPrefs.putString(context, notificationTitleProperty, _title);
    }

    public final void setNotificationText(String _text) {
        SharedPrefs.putString(context, notificationTextProperty, _text);
    }

    public final void setNotificationSmallIcon(int _resource) {
        SharedPrefs.putInt(context, notificationSmallIconProperty, _resource);
    }


    // Getters
    public final String getAppKey() {
        return SharedPrefs.getString(context, appKeyProperty);
    }

    public final String getUuid() {
        return SharedPrefs.getString(context, uuidProperty);
    }

    public final boolean isDevMode() {
        return SharedPrefs.getBoolean(context, devModeProperty);
    }

    public final Map<String, String> getTags() {
        HashMap<String, String> tags = new HashMap<>();
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        String keysString = sp.getString(tagsProperty + "_KEYS", "");
        String valuesString = sp.getString(tagsProperty + "_VALUES", "");
        // Without a limit, split drops trailing empty strings, so "a----b----" gives [a, b], and
        // "" gives [""].
        String[] keys = keysString.split("----");
        // Trailing empty values are kept, so there is a value for every key.
        String[] values = valuesString.split("----", -1);
        // An empty first key is treated as no tags.
        if (keys.length > 0 && !keys[0].equals("")) {
            tags = new HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                // Example: "a----b----" and "1----2----" give keys [a, b] and values [1, 2, ""].
                // The extra empty value is never read, and every index stays in range as long as
                // both strings were written together by setTags.
                tags.put(keys[i], values[i]);
            }
        }
        return tags;
    }

    public final int getSilenceStart() {
        return SharedPrefs.getInt(context, silenceStartProperty, defaultSilenceStart);
    }

    public final int getSilenceStop() {
        return SharedPrefs.getInt(context, silenceStopProperty, defaultSilenceStop);
    }

    public final long getInstallId() {
        SharedPreferences sp = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
        // Returns -1 until an install id has been stored.
        return sp.getLong(installIdProperty, -1);
    }

    public final String getInstanceId() {
        return SharedPrefs.getString(context, instanceIdProperty);
    }

    public final int getGpsPriority() {
        return SharedPrefs.getInt(context, gpsPriorityProperty, defaultGpsPriority);
    }

    public final SolbedexServiceCallback getServiceCallback() {
        return serviceCallback;
    }

    public final boolean isForegroundForced() {
        return SharedPrefs.getBoolean(context, foregroundForcedProperty);
    }

    public final String getNotificationTitle() {
        return SharedPrefs.getString(context, notificationTitleProperty);
    }

    public final String getNotificationText() {
        return SharedPrefs.getString(context, notificationTextProperty);
    }

    public final int getNotificationSmallIcon() {
        // Returns -1 when no icon resource has been set.
        return SharedPrefs.getInt(context, notificationSmallIconProperty, -1);
    }

}
