package com.solbedex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.managers.PreferenceStore;
import com.solbedex.services.SolbedexService;

import java.util.Map;

/**
 * Create Solbedex instance & set configurable parameters
 */
public class SolbeDex {

    /**
     * Events for Fences
     */
    public static final String SolbedexEventEnter = "SolbedexEventEnter";
    public static final String SolbedexEventDwell = "SolbedexEventDwell";
    public static final String SolbedexEventExit = "SolbedexEventExit";
    public static final String SolbedexEventCross = "SolbedexEventCross";
    /**
     * Actions for Fences models
     */
    public static final String SolbedexActionData = "SolbedexActionData";
    public static final String SolbedexActionBasic = "SolbedexActionBasic";
    /**
     * Location name key
     */
    public static final String SolbedexLocationName = "SolbedexLocationName";
    /**
     * Event data content
     */
    public static final String SolbedexActionDataContent = "SolbedexActionDataContent";
    /**
     * Event data for a basic action
     */
    public static final String SolbedexActionBasicContent = "SolbedexActionBasicContent";
    /**
     * These three are static, so every Builder and the static start, stop, setTags and update
     * calls share them. The static calls do nothing until a Builder has supplied a context.
     */
    private static Context appContext = null;
    private static String instanceId = "";
    private static boolean created = false;

    /**
     * Each setting is wrapped so build() can tell "never set" from a real value. It writes only
     * the set ones to PreferenceStore and leaves earlier stored values in place.
     */
    private ValueHolder<String> apiKey;
    private ValueHolder<String> uuid;
    private ValueHolder<Boolean> devMode;
    private ValueHolder<Map<String, String>> tags;
    private ValueHolder<Integer> silenceStart;
    private ValueHolder<Integer> silenceEnd;
    private ValueHolder<Boolean> forceForeground;
    private ValueHolder<String> foregroundTitle;
    private ValueHolder<String> foregroundText;
    private ValueHolder<Integer> foregroundIcon;

    private ValueHolder<SolbedexServiceCallback> callback;

    /**
     * This clears the shared context. Builder creates its pending instance in a field initializer,
     * which runs before the Builder constructor body, so the context set there survives.
     */
    private SolbeDex() {
        appContext = null;
        apiKey = new ValueHolder<>();
        uuid = new ValueHolder<>();
        devMode = new ValueHolder<>();
        tags = new ValueHolder<>();
        silenceStart = new ValueHolder<>();
        silenceEnd = new ValueHolder<>();
        forceForeground = new ValueHolder<>();
        foregroundTitle = new ValueHolder<>();
        foregroundText = new ValueHolder<>();
        foregroundIcon = new ValueHolder<>();
        callback = new ValueHolder<>();
    }

    /**
     * Return if SolbeDex Object is already created
     *
     * @return true if created
     */
    public static boolean isCreated() {
        return created;
    }

    /**
     * Start Solbedex Service
     */
    public static void start() {
        // Without a context from a Builder, start and stop silently do nothing.
        if (appContext != null) {
            appContext.startService(new Intent(appContext, SolbedexService.class));
        }
    }

    /**
     * Stop Solbedex Service
     */
    public static void stop() {
        if (appContext != null) {
            appContext.stopService(new Intent(appContext, SolbedexService.class));
        }
    }

    /**
     * Set Geomobby Tags
     *
     * @param tags A Map of Tags
     */
    public static void setTags(Map<String, String> tags) {
        if (appContext != null){
            PreferenceStore.getInstance(appContext).setTags(tags);
        }
    }

    /**
     * Overwrites the instance ID of the library in runtime and notify that ID changed
     * @param instanceId New ID to override
     */
    public static void updateInstanceId(String instanceId){
        // The ID is kept statically even without a context, so a later build() can persist it.
        SolbeDex.instanceId = instanceId;
        if (appContext != null){
            PreferenceStore.getInstance(appContext).setInstanceId(instanceId);
            Intent broadcastIntent = new Intent();
            // Receivers match this action string exactly, so it must stay in step with them.
            broadcastIntent.setAction("SOLBEDEX_NEW_INSTANCE_ID");
            appContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Notify a fences update
     */
    public static void updateFences(){
        if (appContext != null){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("SOLBEDEX_UPDATE_FENCES");
            appContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Builder class to create an Object of SolbeDex Model object
     */
    public static class Builder {

        /**
         * This runs before the constructor body, so the SolbeDex() reset of appContext happens
         * first and the constructor body then sets it.
         */
        private SolbeDex pending = new SolbeDex();

        public Builder(Context context, String appKey, SolbedexServiceCallback callback) {
            pending.apiKey.set(appKey);
            pending.callback.set(callback);
            SolbeDex.appContext = context;
        }

        /**
         * To set the User UUID explicitly
         *
         * @param uuid the User UUID
         * @return Builder instance in order to chain calls
         */
        public Builder setUUID(String uuid) {
            pending.uuid.set(uuid);
            return this;
        }

        /**
         * To set the dev mode
         *
         * @param status Status for Debug
         * @return Builder instance in order to chain calls
         */
        public Builder setDevMode(boolean status) {
            pending.devMode.set(status);
            return this;
        }

        /**
         * To set the Tags associated to the user
         *
         * @param tags Map with tags as key and values as strings
         * @return Builder instance in order to chain calls
         */
        public Builder setTags(Map<String, String> tags) {
            pending.tags.set(tags);
            return this;
        }

        /**
         * To set the silence window
         *
         * @param silenceStart Start hour of the silence window
         * @param silenceEnd   End hour of the silence window
         * @return Builder instance in order to chain calls
         */
        public Builder setSilenceWindow(int silenceStart, int silenceEnd) {
            pending.silenceStart.set(silenceStart);
            pending.silenceEnd.set(silenceEnd);
            return this;
        }

        /**
         * Set notification properties for foreground service
         *
         * @param title notification title
         * @param text  notification text
         * @param smallIcon small icon
         * @return Builder instance in order to chain calls
         */
        public Builder setForeground(String title, String text, Integer smallIcon) {
            // Null arguments become "" and -1, so all three holders end up set. With foreground
            // forced, build() then rejects an empty title or text.
            title = title != null ? title : "";
            text = text != null ? text : "";
            smallIcon = smallIcon != null ? smallIcon : -1;
            pending.foregroundTitle.set(title);
            pending.foregroundText.set(text);
            pending.foregroundIcon.set(smallIcon);
            return this;
        }

        /**
         * To set if Solbedex will run as a foreground service
         *
         * @param forced If Solbedex run with Foreground Service
         * @return Builder instance in order to chain calls
         */
        public Builder forceForeground(boolean forced) {
            pending.forceForeground.set(forced);
            return this;
        }

        /**
         * To create the SolbeDex Object
         */
        public void build() {
            // Only the first build() per process stores anything. Later calls return at once
            // because created stays true.
            if (!isCreated()) {
                if (appContext != null) {
                    if (pending.apiKey.isSet()) {
                        PreferenceStore.getInstance(appContext).setAppKey(pending.apiKey.get());
                    }
                    if (pending.uuid.isSet()) {
                        PreferenceStore.getInstance(appContext).setUuid(pending.uuid.get());
                    }
                    if (pending.devMode.isSet()) {
                        PreferenceStore.getInstance(appContext).setDevMode(pending.devMode.get());
                    }
                    if (pending.tags.isSet()) {
                        PreferenceStore.getInstance(appContext).setTags(pending.tags.get());
                    }
                    // Silence hours are stored only as a pair; setSilenceWindow always sets both.
                    if (pending.silenceStart.isSet() && pending.silenceEnd.isSet()) {
                        PreferenceStore.getInstance(appContext).setSilenceHours(pending.silenceStart.get(), pending.silenceEnd.get());
                    }
                    if (pending.callback.isSet()) {
                        PreferenceStore.getInstance(appContext).setCallback(pending.callback.get());
                    }

                    // From API 26 (O), foreground is forced even if forceForeground(false) was
                    // called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pending.forceForeground.set(true);
                    }

                    // Below O, the stored flag changes only when forceForeground() was called.
                    if (pending.forceForeground.isSet() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PreferenceStore.getInstance(appContext).setForegroundForced(pending.forceForeground.get());
                    }

                    if (pending.foregroundTitle.isSet()) {
                        PreferenceStore.getInstance(appContext).setNotificationTitle(pending.foregroundTitle.get());
                    }
                    if (pending.foregroundText.isSet()) {
                        PreferenceStore.getInstance(appContext).setNotificationText(pending.foregroundText.get());
                    }
                    if (pending.foregroundIcon.isSet()) {
                        PreferenceStore.getInstance(appContext).setNotificationSmallIcon(pending.foregroundIcon.get());
                    }

                    // An ID given earlier through updateInstanceId is persisted here; "" means
                    // none was given.
                    if (!instanceId.equals("")){
                        PreferenceStore.getInstance(appContext).setInstanceId(instanceId);
                    }

                    // Values are read back from the store, so settings kept from an earlier run
                    // also count in this check.
                    boolean isForeground = PreferenceStore.getInstance(appContext).isForegroundForced();
                    String title = PreferenceStore.getInstance(appContext).getNotificationTitle();
                    String text = PreferenceStore.getInstance(appContext).getNotificationText();
                    int icon = PreferenceStore.getInstance(appContext).getNotificationSmallIcon();

                    // When foreground is forced, build fails unless title and text are non-empty
                    // and the icon id names a resource (an unset -1 or unknown id does not).
                    boolean isIconMissing;
                    try {
                        isIconMissing = appContext.getResources().getResourceName(icon) == null;
                    } catch (Resources.NotFoundException e) {
                        isIconMissing = true;
                    }
                    if (isForeground && (title == null || title.equals("") || text == null || text.equals("") || isIconMissing)) {
                        throw new IllegalStateException("Title, text and small icon for notification should be set");
                    }
                }
                // This is set even when no context was given, so after that every later build() is
                // ignored.
                created = true;
            }
        }
    }
}
