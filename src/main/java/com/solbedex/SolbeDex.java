/*
 * Static entry point that configures the SDK and starts or stops SolbedexService. A Builder
 * collects settings into SolbeDexProperty holders on a private SolbeDex instance and stores the
 * Context in a static field. Its build() writes each property that was set into
 * SolbedexSettingsManager, then checks the stored notification settings when foreground mode is
 * on. The static start, stop, setTags, updateInstanceId and updateFences calls all need that
 * Context, so each does nothing until a Builder has been constructed. The static mCreated flag
 * makes build() take effect once per process.
 */
package com.solbedex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.services.SolbedexService;

import java.util.Map;

/**
 * Provide starting and stopping of the SDK.
 */
@SuppressWarnings({"unused"})
public class SolbeDex {

    // Kept in memory so that an id given before build() is persisted by it; build() treats the
    // empty string as no id and skips it.
    private static String mInstanceId = "";
    // Shared by all static calls; it is set only in the Builder constructor and cleared by the
    // private constructor.
    private static Context mContext = null;
    // Becomes true at the end of the first build() that does not throw, even when no Context was
    // set.
    private static boolean mCreated = false;

    // Each property records whether a Builder setter ran, so build() writes only those values and
    // leaves stored settings alone for the rest.
    private SolbeDexProperty<String> mAppKey;
    private SolbeDexProperty<String> mUUID;
    private SolbeDexProperty<Boolean> mDevMode;
    private SolbeDexProperty<Map<String, String>> mTags;
    private SolbeDexProperty<Integer> mSilenceStart;
    private SolbeDexProperty<Integer> mSilenceStop;
    private SolbeDexProperty<Boolean> mForegroundForced;
    private SolbeDexProperty<String> mNotificationTitle;
    private SolbeDexProperty<String> mNotificationText;
    private SolbeDexProperty<Integer> mNotificationSmallIcon;
    private SolbeDexProperty<SolbedexServiceCallback> mServiceCallback;

    // Only the Builder creates instances; every property starts unset, so isChanged() is false
    // until a setter runs.
    private SolbeDex() {
        mContext = null;

        mAppKey = new SolbeDexProperty<String>();
        mUUID = new SolbeDexProperty<String>();
        mDevMode = new SolbeDexProperty<Boolean>();
        mTags = new SolbeDexProperty<Map<String, String>>();
        mSilenceStart = new SolbeDexProperty<Integer>();
        mSilenceStop = new SolbeDexProperty<Integer>();
        mForegroundForced = new SolbeDexProperty<Boolean>();
        mNotificationTitle = new SolbeDexProperty<String>();
        mNotificationText = new SolbeDexProperty<String>();
        mNotificationSmallIcon = new SolbeDexProperty<Integer>();
        mServiceCallback = new SolbeDexProperty<SolbedexServiceCallback>();
    }

    /**
     * Starts lookup for locations.
     */
    public static void start() {
        // Works as soon as a Builder has been constructed, because the Context is stored there;
        // build() need not have run.
        if (mContext != null) {
            mContext.startService(new Intent(mContext, SolbedexService.class));
        }
    }

    /**
     * Stops solbedex service immediately.
     */
    public static void stop() {
        if (mContext != null) {
            mContext.stopService(new Intent(mContext, SolbedexService.class));
        }
    }

    /**
     * Sets tags for current device.
     *
     * @param tags
     */
    public static void setTags(Map<String, String> tags) {
        // Unlike the Builder setter, this writes straight to the settings manager, whether or not
        // build() has run.
        if (mContext != null) {
            SolbedexSettingsManager.getInstance(mContext).setTags(tags);
        }
    }

    /**
     * Updates local instance id with one provided locally.
     *
     * @param newId
     */
    public static void updateInstanceId(String newId) {
        // Stored before the Context check so that, when there is no Context yet, a later build()
        // can still persist it.
        mInstanceId = newId;
        if (mContext != null) {
            SolbedexSettingsManager.getInstance(mContext).setInstanceId(mInstanceId);
            // The broadcast carries only the action string and no extras.
            Intent intent = new Intent();
            intent.setAction("SOLBEDEX_NEW_INSTANCE_ID");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Update loaded fences if needed
     */
    public static void updateFences() {
        // Only sends a broadcast; no stored setting changes here.
        if (mContext != null) {
            Intent intent = new Intent();
            intent.setAction("SOLBEDEX_UPDATE_FENCES");
            mContext.sendBroadcast(intent);
        }
    }

    // Collects settings and writes only the ones that were set to SolbedexSettingsManager. Only the
    // first build() in a process takes effect.
    public static class Builder {
        /**
         * Holds the collected values until build(). If build() already ran in this process, a new
         * Builder's values are never written.
         */
        private SolbeDex solbedex;

        /**
         * Creates a new instance of SolbeDexBuilder and sets default properties.
         *
         * @param context
         * @param appKey
         * @param callback
         */
        public Builder(Context context, String appKey, SolbedexServiceCallback callback) {
            solbedex = new SolbeDex();
            solbedex.mAppKey.setValue(appKey);
            solbedex.mServiceCallback.setValue(callback);
            // Must follow new SolbeDex(), because that constructor resets mContext to null.
            mContext = context;
        }

        /**
         * Sets an unique device identifier.
         *
         * @param uuid
         * @return Builder
         */
        public Builder setUUID(String uuid) {
            solbedex.mUUID.setValue(uuid);
            return this;
        }

        /**
         * Sets the development mode flag.
         *
         * @param enable
         * @return Builder
         */
        public Builder setDevMode(boolean enable) {
            solbedex.mDevMode.setValue(enable);
            return this;
        }

        /**
         * Sets tags for current device.
         *
         * @param tags
         * @return Builder
         */
        public Builder setTags(Map<String, String> tags) {
            // A null map leaves the property unchanged, because isChanged() compares it with the
            // earlier null.
            solbedex.mTags.setValue(tags);
            return this;
        }

        /**
         * Sets silence window values.
         *
         * @param start
         * @param stop
         * @return Builder
         */
        public Builder setSilenceWindow(int start, int stop) {
            // Both ends are set together, and build() writes the window only when both count as
            // changed.
            solbedex.mSilenceStart.setValue(start);
            solbedex.mSilenceStop.setValue(stop);
            return this;
        }

        /**
         * Sets the foreground notification modifier and specifies the content of the notification.
         *
         * @param title
         * @param text
         * @param smallIcon @drawable icon
         * @return Builder
         */
        public Builder setForeground(String title, String text, Integer smallIcon) {
            // Nulls become empty text and icon -1; build() treats these as missing when foreground
            // mode is on, so the failure appears there rather than here.
            title = title != null ? title : "";
            text = text != null ? text : "";
            smallIcon = smallIcon != null ? smallIcon : -1;

            solbedex.mNotificationTitle.setValue(title);
            solbedex.mNotificationText.setValue(text);
            solbedex.mNotificationSmallIcon.setValue(smallIcon);
            return this;
        }

        /**
         * Sets the foreground mode modifier of the service.
         *
         * @param forced
         * @return Builder
         */
        public Builder forceForeground(boolean forced) {
            // On Android 8 and later, build() replaces this value with true.
            solbedex.mForegroundForced.setValue(forced);
            return this;
        }

        /**
         * Processes properties.
         */
        public void build() {
            // Later calls skip everything, so settings from a second Builder are not applied.
            if (!mCreated) {
                // With no Context nothing is written, but mCreated is still set to true below.
                if (mContext != null) {
                    if (solbedex.mAppKey.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setAppKey(solbedex.mAppKey.getValue());
                    }
                    if (solbedex.mUUID.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setUUID(solbedex.mUUID.getValue());
                    }

                    if (solbedex.mDevMode.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setDevMode(solbedex.mDevMode.getValue());
                    }
                    if (solbedex.mTags.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setTags(solbedex.mTags.getValue());
                    }

                    // Example: setSilenceWindow(22, 7) marks both as changed, so both are written;
                    // a Builder that never calls it writes neither.
                    if (solbedex.mSilenceStart.isChanged() && solbedex.mSilenceStop.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setSilenceWindow(
                                solbedex.mSilenceStart.getValue(), solbedex.mSilenceStop.getValue());
                    }

                    if (solbedex.mServiceCallback.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setServiceCallback(solbedex.mServiceCallback.getValue());
                    }

                    //foreground mode is always enabled on Android 8 and later
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // If forceForeground(true) already ran, this second set makes the old and
                        // new values the same cached Boolean, so isChanged() becomes false. The
                        // version test on the next line keeps the write happening.
                        solbedex.mForegroundForced.setValue(true);
                    }
                    if (solbedex.mForegroundForced.isChanged() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        SolbedexSettingsManager.getInstance(mContext).setForegroundForced(solbedex.mForegroundForced.getValue());
                    }
                    if (solbedex.mNotificationTitle.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setNotificationTitle(solbedex.mNotificationTitle.getValue());
                    }
                    if (solbedex.mNotificationText.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setNotificationText(solbedex.mNotificationText.getValue());
                    }
                    if (solbedex.mNotificationSmallIcon.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setNotificationSmallIcon(solbedex.mNotificationSmallIcon.getValue());
                    }

                    // Writes an id given earlier through updateInstanceId(); the empty default
                    // means none was given.
                    if (!mInstanceId.equals("")) {
                        SolbedexSettingsManager.getInstance(mContext).setInstanceId(mInstanceId);
                    }

                    // Values are read back from the settings manager, so settings stored by an
                    // earlier run count when this Builder left them unset.
                    boolean mForegroundForcedValue = SolbedexSettingsManager.getInstance(mContext).getForegroundForced();
                    String mNotificationTitleValue = SolbedexSettingsManager.getInstance(mContext).getNotificationTitle();
                    String mNotificationTextValue = SolbedexSettingsManager.getInstance(mContext).getNotificationText();
                    int mNotificationSmallIconValue = SolbedexSettingsManager.getInstance(mContext).getNotificationSmallIcon();
                    // With foreground mode on, a missing title, text or small icon fails here; an
                    // icon id with no matching resource counts as missing.
                    boolean mNotificationSmallIconMissing;
                    try {
                        // getResourceName throws NotFoundException for an id with no resource,
                        // such as the -1 default from setForeground.
                        mNotificationSmallIconMissing = mContext.getResources().getResourceName(mNotificationSmallIconValue) == null;
                    } catch (Resources.NotFoundException e) {
                        mNotificationSmallIconMissing = true;
                    }
                    if (mForegroundForcedValue
                            && (mNotificationTitleValue == null
                                    || mNotificationTitleValue.equals("")
                                    || mNotificationTextValue == null
                                    || mNotificationTextValue.equals("")
                                    || mNotificationSmallIconMissing)) {
                        // Because this throws before mCreated is set, the app can correct the
                        // notification settings and call build() again. Properties already written
                        // above stay written.
                        throw new IllegalStateException("Title, text and small icon for notification should be set");
                    }
                }
                mCreated = true;
            }
        }
    }

    // True once build() has completed without throwing.
    public static boolean isCreated() {
        return mCreated;
    }

    // Fixed strings, each equal to its own field name.
    public static final String SolbedexEventEnter = "SolbedexEventEnter";
    public static final String SolbedexEventDwell = "SolbedexEventDwell";
    public static final String SolbedexEventExit = "SolbedexEventExit";
    public static final String SolbedexEventCross = "SolbedexEventCross";
    public static final String SolbedexActionData = "SolbedexActionData";
    public static final String SolbedexActionBasic = "SolbedexActionBasic";
    public static final String SolbedexLocationName = "SolbedexLocationName";
    public static final String SolbedexActionDataContent = "SolbedexActionDataContent";
    public static final String SolbedexActionBasicContent = "SolbedexActionBasicContent";
}
