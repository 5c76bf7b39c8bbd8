package com.solbedex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.managers.SolbedexPreferences;
import com.solbedex.services.SolbedexService;

import java.util.Map;

/**
 * Main class. Starter. Configurator. Use this class to configure and manage SolbeDex service.
 * An instance of SolbeDexServiceCallback is passed to the builder to monitor
 * SolbeDex process inside host application.
 * You should add all needed parameters to builder and trigger {@link com.solbedex.SolbeDex.Builder#build()} method.
 * Settings are applied only once; later calls of build() do nothing.
 */
public class SolbeDex {
    // Standard Keys
    public static final String SolbedexEventEnter        = "SolbedexEventEnter";
    public static final String SolbedexEventDwell        = "SolbedexEventDwell";
    public static final String SolbedexEventExit         = "SolbedexEventExit";
    public static final String SolbedexEventCross        = "SolbedexEventCross";
    public static final String SolbedexActionBasic       = "SolbedexActionBasic";
    public static final String SolbedexActionData        = "SolbedexActionData";
    public static final String SolbedexActionDataContent = "SolbedexActionDataContent";
    public static final String SolbedexActionBasicContent= "SolbedexActionBasicContent";
    public static final String SolbedexLocationName      = "SolbedexLocationName";

    /**
     * Set only at the end of build(), so a second build() does nothing even if the first one threw
     * before this flag was reached, and can retry then.
     */
    private static boolean created = false;
    /**
     * Empty means no id has been given; build() writes it to preferences only when it is not
     * empty.
     */
    private static String instanceId = "";

    /**
     * Shared by every static method; start, stop, setTags, updateInstanceId and updateFences do
     * nothing until a Builder has set it.
     */
    private static Context appContext = null;

    // Instances are created only through the Builder; creating one resets the stored context.
    private SolbeDex() {
        // Runs when a Builder is created, before the Builder constructor stores the new context,
        // so the net effect is that the latest Builder's context wins.
        appContext = null;
    }

    // Profile parameters
    private ValueHolder<String> apiKey             = new ValueHolder<>();
    private ValueHolder<String> uuid               = new ValueHolder<>();
    private ValueHolder<Boolean> devMode           = new ValueHolder<>();
    private ValueHolder<Map<String, String>> tags  = new ValueHolder<>();
    private ValueHolder<Integer> silenceStart      = new ValueHolder<>();
    private ValueHolder<Integer> silenceEnd        = new ValueHolder<>();
    private ValueHolder<Boolean> forceForeground   = new ValueHolder<>();
    private ValueHolder<String> foregroundTitle   = new ValueHolder<>();
    private ValueHolder<String> foregroundText    = new ValueHolder<>();
    private ValueHolder<Integer> foregroundIcon    = new ValueHolder<>();
    private ValueHolder<SolbedexServiceCallback> callback = new ValueHolder<>();

    /**
     * Ask SolbeDex service to start.
     */
    public static void start() {
        if (appContext != null) {
            Intent serviceIntent = new Intent(appContext, SolbedexService.class);
            // From Android O a forced foreground service must be started with
            // startForegroundService; the service then calls startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && SolbedexPreferences.getInstance(appContext).isForegroundForced()) {
                appContext.startForegroundService(serviceIntent);
            } else {
                appContext.startService(serviceIntent);
            }
        }
    }

    /**
     * Ask SolbeDex service to stop.
     */
    public static void stop() {
        if (appContext != null) {
            Intent serviceIntent = new Intent(appContext, SolbedexService.class);
            appContext.stopService(serviceIntent);
        }
    }

    /**
     * Update tags dictionary.
     *
     * @param tags - new set of tags.
     */
    public static void setTags(Map<String, String> tags) {
        if (appContext != null) {
            SolbedexPreferences.getInstance(appContext).setTags(tags);
        }
    }

    /**
     * Update the instance id and notify the service by broadcast.
     * The value is also applied on the next build() call.
     *
     * @param id - instance id String.
     */
    public static void updateInstanceId(String id) {
        // Stored even without a context, so an id given before the Builder is created is still
        // applied by build().
        instanceId = id;
        if (appContext != null) {
            SolbedexPreferences.getInstance(appContext).setInstanceId(id);
            Intent broadcastIntent = new Intent();
            // The broadcast carries no id; receivers are expected to read it from the preferences
            // written just above.
            broadcastIntent.setAction("SOLBEDEX_NEW_INSTANCE_ID");
            appContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Ask the service by broadcast to update fences.
     */
    public static void updateFences() {
        if (appContext != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("SOLBEDEX_UPDATE_FENCES");
            appContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Inner class to construct the instance of SolbeDex class.
     */
    public static class Builder {
        /**
         * Values are held in ValueHolder so build() can tell a value that was never set from a
         * default such as false or zero.
         */
        private SolbeDex solbeDex = new SolbeDex();

        /**
         * Main constructor as a mandatory parameters in SolbeDex Builder pattern.
         *
         * @param context - Common context.
         * @param apiKey - Your application key.
         * @param callback - Your implementation of SolbeDexServiceCallback interface.
         */
        public Builder(Context context, String apiKey, SolbedexServiceCallback callback) {
            this.solbeDex.apiKey.set(apiKey);
            this.solbeDex.callback.set(callback);
            // Written at construction, not in build(), so the static calls work as soon as a
            // Builder exists, even if build() is never called.
            appContext = context != null ? context.getApplicationContext() : null;
        }

        /**
         * Set UUID of currently logged-in user.
         *
         * @param uuid - String.
         * @return - builder object to continue to set other parameters.
         */
        public Builder setUUID(String uuid) {
            this.solbeDex.uuid.set(uuid);
            return this;
        }

        /**
         * Need to know if development stage or not.
         *
         * @param devMode - boolean. True if in development, false if in production.
         * @return - builder object to continue to set other parameters.
         */
        public Builder setDevMode(boolean devMode) {
            this.solbeDex.devMode.set(devMode);
            return this;
        }

        /**
         * Set the segmentation tags.
         *
         * @param tags - dictionary, <String, String>.
         * @return - builder object to continue to set other parameters.
         */
        public Builder setTags(Map<String, String> tags) {
            this.solbeDex.tags.set(tags);
            return this;
        }

        /**
         * Set 'silent' hours.
         *
         * @param startSilence - integer value to start silence.
         * @param endSilence - integer value to stop silence.
         * @return - builder object to continue to set other parameters.
         */
        public Builder setSilenceWindow(int startSilence, int endSilence){
            // Both ends are stored together; build() applies the window only when both are set.
            this.solbeDex.silenceStart.set(startSilence);
            this.solbeDex.silenceEnd.set(endSilence);
            return this;
        }

        /**
         * Set the notification parameters used in foreground mode.
         * Null values are replaced by empty text and icon -1.
         *
         * @param title - notification title.
         * @param text - notification text.
         * @param smallIcon - notification small icon.
         * @return - builder object to continue to set other parameters.
         */
        public Builder setForeground(String title, String text, Integer smallIcon) {
            if (title == null) title = "";
            if (text == null) text = "";
            // The -1 icon never names a resource, so with foreground on, the resource lookup in
            // build() is what rejects it.
            if (smallIcon == null) smallIcon = -1;
            this.solbeDex.foregroundTitle.set(title);
            this.solbeDex.foregroundText.set(text);
            this.solbeDex.foregroundIcon.set(smallIcon);
            return this;
        }

        /**
         * Force SolbeDex to work in foreground. Always enabled on Android O and later.
         *
         * @param forceForeground - true/false.
         * @return - builder object to continue to set other parameters.
         */
        public Builder forceForeground(boolean forceForeground) {
            this.solbeDex.forceForeground.set(forceForeground);
            return this;
        }

        /**
         * Apply all parameters. Works only once.
         *
         * @throws IllegalStateException if foreground mode is on and the notification is not fully set.
         */
        public void build() {
            if (!created) {
                if (appContext != null) {
                    // Each value is written only if the caller set it, so values kept from an
                    // earlier run stay in place for anything left unset.
                    if (this.solbeDex.apiKey.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setAppKey(this.solbeDex.apiKey.get());
                    }
                    if (this.solbeDex.uuid.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setUuid(this.solbeDex.uuid.get());
                    }
                    if (this.solbeDex.devMode.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setDevMode(this.solbeDex.devMode.get());
                    }
                    if (this.solbeDex.tags.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setTags(this.solbeDex.tags.get());
                    }
                    if (this.solbeDex.silenceStart.isSet() && this.solbeDex.silenceEnd.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setSilenceHours(this.solbeDex.silenceStart.get(), this.solbeDex.silenceEnd.get());
                    }
                    if (this.solbeDex.callback.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setServiceCallback(this.solbeDex.callback.get());
                    }
                    // On Android O and later this overrides forceForeground(false).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.solbeDex.forceForeground.set(true);
                    }
                    // The version check here is redundant with the line above, which already makes
                    // the value set on O and later.
                    if (this.solbeDex.forceForeground.isSet() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        SolbedexPreferences.getInstance(appContext).setForegroundForced(this.solbeDex.forceForeground.get());
                    }
                    if (this.solbeDex.foregroundTitle.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setNotificationTitle(this.solbeDex.foregroundTitle.get());
                    }
                    if (this.solbeDex.foregroundText.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setNotificationText(this.solbeDex.foregroundText.get());
                    }
                    if (this.solbeDex.foregroundIcon.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setNotificationSmallIcon(this.solbeDex.foregroundIcon.get());
                    }
                    if (!instanceId.equals("")) {
                        SolbedexPreferences.getInstance(appContext).setInstanceId(instanceId);
                    }
                    // Read back from preferences rather than from the builder, so values kept from
                    // an earlier run count toward the check.
                    boolean isForeground  = SolbedexPreferences.getInstance(appContext).isForegroundForced();
                    String title = SolbedexPreferences.getInstance(appContext).getNotificationTitle();
                    String text = SolbedexPreferences.getInstance(appContext).getNotificationText();
                    int icon = SolbedexPreferences.getInstance(appContext).getNotificationSmallIcon();
                    boolean iconMissing = false;
                    try {
                        appContext.getResources().getResourceName(icon);
                    } catch (Resources.NotFoundException e) {
                        iconMissing = true;
                    }
                    if (isForeground &&
                            (title == null || title.equals("")
                                    || text == null || text.equals("")
                                    || iconMissing)) {
                        throw new IllegalStateException("Title, text and small icon for notification should be set");
                    }
                }
                // Also reached when no context was set, so a build() with a null context still
                // blocks every later build().
                created = true;
            }
        }
    }

    /**
     * Returns the status of object creation after use build() method.
     *
     * @return - Boolean.
     */
    public static boolean isCreated() {
        return created;
    }
}
