/*
 * Collects the SDK's options through a Builder and, on build(), writes the options that were set
 * to SolbedexSettingsManager, then checks that foreground mode has a complete notification. The
 * static fields mContext, mCreated and mInstanceId are shared by the Builder and by the static
 * control methods. Constructing a Builder is what supplies the context; until then start, stop,
 * setTags, updateFences and the storing part of updateInstanceId do nothing. start and stop
 * schedule and cancel a unique periodic WorkManager job that runs SolbedexWorker. updateInstanceId
 * and updateFences send action-only broadcasts.
 */
package com.solbedex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.services.SolbedexWorker;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SolbeDex {
    public static final String SolbedexEventEnter = "SolbedexEventEnter";
    public static final String SolbedexEventDwell = "SolbedexEventDwell";
    public static final String SolbedexEventExit = "SolbedexEventExit";
    public static final String SolbedexEventCross = "SolbedexEventCross";
    public static final String SolbedexActionData = "SolbedexActionData";
    public static final String SolbedexActionBasic = "SolbedexActionBasic";
    public static final String SolbedexLocationName = "SolbedexLocationName";
    public static final String SolbedexActionDataContent = "SolbedexActionDataContent";
    public static final String SolbedexActionBasicContent = "SolbedexActionBasicContent";
    /**
     * Holds the last id given to updateInstanceId, even when no context exists yet, so build can
     * store an id that was set before the Builder existed. It is stored only when non-empty.
     */
    private static String mInstanceId = "";
    /**
     * Once true, later build() calls do nothing for the life of the process, even from a new
     * Builder.
     */
    private static boolean mCreated = false;
    /**
     * Static and assigned only in the Builder constructor, so each new Builder replaces the
     * context used by every static method.
     */
    private static Context mContext = null;
    /**
     * build checks isChanged on each of these properties to decide whether to write it to
     * SolbedexSettingsManager.
     */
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

    /**
     * Clearing mContext here is harmless only because of ordering: the Builder's field initializer
     * runs this constructor before the Builder constructor body assigns ctx.
     */
    private SolbeDex() {
        mContext = null;
        mAppKey = new SolbeDexProperty<>();
        mUUID = new SolbeDexProperty<>();
        mDevMode = new SolbeDexProperty<>();
        mTags = new SolbeDexProperty<>();
        mSilenceStart = new SolbeDexProperty<>();
        mSilenceStop = new SolbeDexProperty<>();
        mForegroundForced = new SolbeDexProperty<>();
        mNotificationTitle = new SolbeDexProperty<>();
        mNotificationText = new SolbeDexProperty<>();
        mNotificationSmallIcon = new SolbeDexProperty<>();
        mServiceCallback = new SolbeDexProperty<>();
    }

    /**
     * 15 minutes is the shortest period WorkManager allows. With KEEP, a job already queued under
     * the same unique name is left as it is, so repeated calls do not reset its schedule. mCreated
     * is not checked, only that a context exists.
     */
    public static void start() {
        if (mContext != null) {
            PeriodicWorkRequest.Builder geoWorkRequestBuilder =
                    new PeriodicWorkRequest.Builder(SolbedexWorker.class, 15, TimeUnit.MINUTES);
            PeriodicWorkRequest geoWorkRequest = geoWorkRequestBuilder.build();
            WorkManager.getInstance().enqueueUniquePeriodicWork("GoeMoby Worker", ExistingPeriodicWorkPolicy.KEEP, geoWorkRequest);
        }
    }

    public static void stop() {
        if (mContext != null) {
            // The worker is scheduled through WorkManager, so it is cancelled there
            WorkManager.getInstance().cancelUniqueWork("GoeMoby Worker");
        }
    }

    /**
     * Writes straight to storage with no change tracking, unlike Builder.setTags, which is applied
     * only in build().
     */
    public static void setTags(Map<String, String> tags) {
        if (mContext != null) {
            SolbedexSettingsManager.getInstance(mContext).setTags(tags);
        }
    }

    /**
     * With a context, the id is stored and a SOLBEDEX_NEW_INSTANCE_ID broadcast is sent. Without
     * one, only the static field is updated, and build writes it later.
     */
    public static void updateInstanceId(String instanceId) {
        mInstanceId = instanceId;
        if (mContext != null) {
            SolbedexSettingsManager.getInstance(mContext).setInstanceId(instanceId);
            Intent intent = new Intent();
            intent.setAction("SOLBEDEX_NEW_INSTANCE_ID");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Sends an action-only broadcast with no extras; nothing is sent before a Builder has supplied
     * a context.
     */
    static public void updateFences() {
        if (mContext != null) {
            Intent intent = new Intent();
            intent.setAction("SOLBEDEX_UPDATE_FENCES");
            mContext.sendBroadcast(intent);
        }
    }

    public static boolean isCreated() {
        return mCreated;
    }

    /**
     * Collects options and writes only the ones that were set to SolbedexSettingsManager in
     * build(). Options that were never set keep their stored values.
     */
    public static class Builder {
        private SolbeDex solbedex = new SolbeDex();

        /**
         * The app key and callback are set here rather than through setters, so every build goes
         * through their isChanged checks.
         */
        public Builder(Context ctx, String appKey, SolbedexServiceCallback serviceCallback) {
            solbedex.mAppKey.setValue(appKey);
            solbedex.mServiceCallback.setValue(serviceCallback);
            mContext = ctx;
        }

        public Builder setUUID(String UUID) {
            solbedex.mUUID.setValue(UUID);
            return this;
        }

        public Builder setDevMode(boolean devMode) {
            solbedex.mDevMode.setValue(devMode);
            return this;
        }

        public Builder setTags(Map<String, String> tags) {
            solbedex.mTags.setValue(tags);
            return this;
        }

        /**
         * Both bounds are set together because build writes the window only when both are marked
         * changed.
         */
        public Builder setSilenceWindow(int silenceStart, int silenceStop) {
            solbedex.mSilenceStart.setValue(silenceStart);
            solbedex.mSilenceStop.setValue(silenceStop);
            return this;
        }

        /**
         * Null arguments become "" and -1. In foreground mode these fail the notification check in
         * build, so a null title, text or icon leads to IllegalStateException rather than a later
         * crash.
         */
        public Builder setForeground(String title, String text, Integer smallIcon) {
            title = (title != null) ? title : "";
            text = (text != null) ? text : "";
            smallIcon = (smallIcon != null) ? smallIcon : -1;

            solbedex.mNotificationTitle.setValue(title);
            solbedex.mNotificationText.setValue(text);
            solbedex.mNotificationSmallIcon.setValue(smallIcon);

            return this;
        }

        public Builder forceForeground(boolean forced) {
            solbedex.mForegroundForced.setValue(forced);
            return this;
        }

        /**
         * Does nothing once mCreated is true. Otherwise, when a context exists, each changed
         * option is written, foreground mode is forced on newer Android versions, and the stored
         * notification values are validated.
         */
        public void build() {
            if (!mCreated) {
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

                    // Either bound alone is not written; setSilenceWindow always sets the pair, so
                    // both are changed together.
                    if (solbedex.mSilenceStart.isChanged() && solbedex.mSilenceStop.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setSilenceWindow(solbedex.mSilenceStart.getValue(), solbedex.mSilenceStop.getValue());
                    }

                    if (solbedex.mServiceCallback.isChanged()) {
                        SolbedexSettingsManager.getInstance(mContext).setServiceCallback(solbedex.mServiceCallback.getValue());
                    }

                    // On Android 8.0 (API 26) and above, the value is overwritten with true even
                    // after forceForeground(false), and the condition below also holds on those
                    // versions, so true is always stored there.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

                    // The empty string means no id has been given yet, so an earlier stored id is
                    // not overwritten with an empty one.
                    if (!mInstanceId.equals("")) {
                        SolbedexSettingsManager.getInstance(mContext).setInstanceId(mInstanceId);
                    }

                    // These are read back from storage, not from the builder, so values kept from
                    // an earlier run can satisfy the check below even when this builder never
                    // called setForeground.
                    boolean isForeground = SolbedexSettingsManager.getInstance(mContext).getForegroundForced();
                    String title = SolbedexSettingsManager.getInstance(mContext).getNotificationTitle();
                    String text = SolbedexSettingsManager.getInstance(mContext).getNotificationText();
                    int smallIcon = SolbedexSettingsManager.getInstance(mContext).getNotificationSmallIcon();
                    // Foreground mode needs a complete notification. A missing title or text, or
                    // an icon id with no resource (unset -1 or invalid), makes build throw
                    // IllegalStateException before mCreated is set, so build can be retried.
                    boolean iconMissing;
                    try {
                        iconMissing = mContext.getResources().getResourceName(smallIcon) == null;
                    } catch (Resources.NotFoundException e) {
                        iconMissing = true;
                    }
                    if (isForeground && (title == null || title.equals("") ||
                            text == null || text.equals("") ||
                            iconMissing)) {
                        throw new IllegalStateException("Title, text and small icon for notification should be set");
                    }
                }
                // This is reached without a context too, in which case nothing was written, yet
                // later builds are still skipped.
                mCreated = true;
            }
        }
    }
}
