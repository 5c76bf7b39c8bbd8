/*
 * Keeps the SDK's configuration in one shared instance. Each setter writes a value through
 * SPManager under a fixed key, and each getter reads that key back, so values live in SPManager's
 * storage rather than in fields. The service callback is the exception: it is held only in a
 * field. Numeric and boolean getters pass their own fallback, which is what a caller sees before
 * the matching setter has run. Every later read and write goes through the Context given to the
 * first getInstance call.
 */
package com.solbedex.managers;

import android.content.Context;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.utils.SPManager;

import java.util.Map;

public class SolbedexSettingsManager {
    /**
     * Created on the first getInstance call and then reused, so every caller shares the same
     * Context and callback.
     */
    private static SolbedexSettingsManager mInstance;

    /**
     * Storage keys for SPManager; renaming one makes values saved under the old key unreachable
     * through these methods.
     */
    private final String APP_KEY_PROPERTY = "app_key_property";
    private final String UUID_PROPERTY = "uuid_property";
    private final String DEV_MODE_PROPERTY = "dev_mode_property";
    private final String TAGS_PROPERTY = "tags_property";
    private final String SILENCE_START_PROPERTY = "silence_start_property";
    private final String SILENCE_STOP_PROPERTY = "silence_stop_property";
    private final String INSTALL_ID_PROPERTY = "install_id_property";
    private final String INSTANCE_ID_PROPERTY = "instance_id_property";
    private final String GPS_PRIORITY_PROPERTY = "gps_priority_property";
    private final String FOREGROUND_FORCED_PROPERTY = "foreground_forced_property";
    private final String NOTIFICATION_TITLE_PROPERTY = "notification_title_property";
    private final String NOTIFICATION_TEXT_PROPERTY = "notification_text_property";
    private final String NOTIFICATION_SMALL_ICON_PROPERTY = "notification_small_icon_property";

    /**
     * Fallbacks passed to SPManager by the getters. setSilenceWindow also writes the silence
     * defaults when a given hour is out of range.
     */
    private final boolean DEFAULT_DEV_MODE = false;
    private final int DEFAULT_SILENCE_START = 23;
    private final int DEFAULT_SILENCE_STOP = 5;
    private final int DEFAULT_GPS_PRIORITY = 1;

    /**
     * Every SPManager read and write uses this Context, which is fixed at construction.
     */
    private Context mCtx;
    /**
     * Held only in memory and never written through SPManager, so unlike the other settings it is
     * not restored from storage.
     */
    private SolbedexServiceCallback mServiceCallback;

    private SolbedexSettingsManager(Context ctx) {
        mCtx = ctx;
        mServiceCallback = null;
    }

    /**
     * Only the first call's ctx is used. Later calls return the existing instance and ignore their
     * argument, so a second call with another Context still works through the first one.
     */
    public static SolbedexSettingsManager getInstance(Context ctx) {
        if (mInstance == null)
            mInstance = new SolbedexSettingsManager(ctx);
        return mInstance;
    }

    public void setAppKey(String value) {
        SPManager.putString(mCtx, APP_KEY_PROPERTY, value);
    }

    public void setUUID(String value) {
        SPManager.putString(mCtx, UUID_PROPERTY, value);
    }

    public void setDevMode(boolean value) {
        SPManager.putBoolean(mCtx, DEV_MODE_PROPERTY, value);
    }

    public void setTags(Map<String, String> value) {
        SPManager.putMap(mCtx, TAGS_PROPERTY, value);
    }

    /**
     * Each hour is checked on its own against 0..23 and replaced by its default if it falls
     * outside. For example, setSilenceWindow(22, 30) stores start 22 and stop 5, and
     * setSilenceWindow(-1, 7) stores 23 and 7. Start is not required to be below stop, as the
     * defaults 23 and 5 show.
     */
    public void setSilenceWindow(int start, int stop) {
        if (start >= 0 && start < 24)
            SPManager.putInteger(mCtx, SILENCE_START_PROPERTY, start);
        else
            SPManager.putInteger(mCtx, SILENCE_START_PROPERTY, DEFAULT_SILENCE_START);
        if (stop >= 0 && stop < 24)
            SPManager.putInteger(mCtx, SILENCE_STOP_PROPERTY, stop);
        else
            SPManager.putInteger(mCtx, SILENCE_STOP_PROPERTY, DEFAULT_SILENCE_STOP);
    }

    public void setInstallID(long value) {
        SPManager.putLong(mCtx, INSTALL_ID_PROPERTY, value);
    }

    public void setInstanceId(String value) {
        SPManager.putString(mCtx, INSTANCE_ID_PROPERTY, value);
    }

    /**
     * Stored as given with no range check, unlike the silence hours.
     */
    public void setGPSPriority(int value) {
        SPManager.putInteger(mCtx, GPS_PRIORITY_PROPERTY, value);
    }

    /**
     * Replaces any earlier callback; passing null clears it.
     */
    public void setServiceCallback(SolbedexServiceCallback callback) {
        mServiceCallback = callback;
    }

    public void setForegroundForced(boolean flag) {
        SPManager.putBoolean(mCtx, FOREGROUND_FORCED_PROPERTY, flag);
    }

    public void setNotificationTitle(String title) {
        SPManager.putString(mCtx, NOTIFICATION_TITLE_PROPERTY, title);
    }

    public void setNotificationText(String text) {
        SPManager.putString(mCtx, NOTIFICATION_TEXT_PROPERTY, text);
    }

    public void setNotificationSmallIcon(int iconRes) {
        SPManager.putInteger(mCtx, NOTIFICATION_SMALL_ICON_PROPERTY, iconRes);
    }

    /**
     * No fallback is passed here, unlike the numeric and boolean getters, so for an unset key the
     * result is whatever SPManager.getString returns.
     */
    public String getAppKey() {
        return SPManager.getString(mCtx, APP_KEY_PROPERTY);
    }

    public String getUUID() {
        return SPManager.getString(mCtx, UUID_PROPERTY);
    }

    public boolean getDevMode() {
        return SPManager.getBoolean(mCtx, DEV_MODE_PROPERTY, DEFAULT_DEV_MODE);
    }

    public Map<String, String> getTags() {
        return SPManager.getMap(mCtx, TAGS_PROPERTY);
    }

    public int getSilenceStart() {
        return SPManager.getInteger(mCtx, SILENCE_START_PROPERTY, DEFAULT_SILENCE_START);
    }

    public int getSilenceStop() {
        return SPManager.getInteger(mCtx, SILENCE_STOP_PROPERTY, DEFAULT_SILENCE_STOP);
    }

    /**
     * Returns -1 when nothing has been stored under the key.
     */
    public long getInstallID() {
        return SPManager.getLong(mCtx, INSTALL_ID_PROPERTY, -1L);
    }

    public String getInstanceId() {
        return SPManager.getString(mCtx, INSTANCE_ID_PROPERTY);
    }

    public int getGPSPriority() {
        return SPManager.getInteger(mCtx, GPS_PRIORITY_PROPERTY, DEFAULT_GPS_PRIORITY);
    }

    public SolbedexServiceCallback getServiceCallback() {
        return mServiceCallback;
    }

    public boolean getForegroundForced() {
        return SPManager.getBoolean(mCtx, FOREGROUND_FORCED_PROPERTY, false);
    }

    public String getNotificationTitle() {
        return SPManager.getString(mCtx, NOTIFICATION_TITLE_PROPERTY);
    }

    public String getNotificationText() {
        return SPManager.getString(mCtx, NOTIFICATION_TEXT_PROPERTY);
    }

    /**
     * Returns -1 when no icon resource has been stored.
     */
    public int getNotificationSmallIcon() {
        return SPManager.getInteger(mCtx, NOTIFICATION_SMALL_ICON_PROPERTY, -1);
    }
}
