/*
 * Collects optional SDK settings through the Builder and keeps process-wide state in static
 * fields. Each Builder setter stores its value in a PendingValue holder on a fresh SolbeDex, and
 * build() copies only the set ones into SolbedexPreferences, once per process. After a Builder has
 * been constructed with a non-null context, the static methods schedule or cancel the background
 * worker, save tags, or send broadcasts. Every static method does nothing while appContext is
 * null, so the Builder must be constructed first.
 */
package com.solbedex;

import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.managers.SolbedexPreferences;
import com.solbedex.services.SolbedexService;

import java.util.Map;

public class SolbeDex {

    /**
     * Each option sits in a holder, so build() can tell "never set" (isSet() false) apart from a
     * real value; options that were never set leave whatever is already stored in preferences
     * unchanged.
     */
    private PendingValue<String> appKey;
    private PendingValue<String> uuid;
    private PendingValue<Boolean> devMode;
    private PendingValue<Boolean> offlineMode;
    private PendingValue<Map<String, String>> tags;
    private PendingValue<Integer> silenceStart;
    private PendingValue<Integer> silenceEnd;
    private PendingValue<SolbedexServiceCallback> callback;

    /**
     * Static context shared by every static method. It is null until a Builder is constructed, and
     * each private constructor call resets it to null.
     */
    private static Context appContext = null;
    /**
     * Instance id kept in memory so that a call to updateInstanceId made before any context exists
     * is still persisted later by build(). Empty means none has been given.
     */
    private static String instanceId = "";

    public static class Builder {
        private SolbeDex solbeDex;

        public Builder(Context context, String appKey, SolbedexServiceCallback callback) {
            solbeDex = new SolbeDex();
            solbeDex.appKey.set(appKey);
            solbeDex.callback.set(callback);
            // Set after construction because the SolbeDex constructor clears appContext to null.
            SolbeDex.appContext = context;
        }

        public Builder setUUID(String uuid) {
            solbeDex.uuid.set(uuid);
            return this;
        }

        public Builder setDevMode(boolean withDevMode) {
            solbeDex.devMode.set(withDevMode);
            return this;
        }

        public Builder setOfflineMode(boolean withOfflineMode) {
            solbeDex.offlineMode.set(withOfflineMode);
            return this;
        }

        public Builder setTags(Map<String, String> withTags) {
            solbeDex.tags.set(withTags);
            return this;
        }

        /**
         * Both bounds are always set together here, which satisfies build(), since build() stores
         * the window only when start and end are both set.
         */
        public Builder setSilenceWindow(int from, int to) {
            solbeDex.silenceStart.set(from);
            solbeDex.silenceEnd.set(to);
            return this;
        }

        /**
         * Runs at most once per process because the static created flag survives across Builders,
         * so a second Builder's build() writes nothing. The flag is set even when appContext is
         * null, and in that case nothing is saved and later builds stay no-ops.
         */
        public void build() {
            if (!created) {
                if (appContext != null) {
                    if (solbeDex.appKey.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setAppKey(solbeDex.appKey.get());
                    }
                    if (solbeDex.uuid.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setUuid(solbeDex.uuid.get());
                    }
                    if (solbeDex.devMode.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setDevMode(solbeDex.devMode.get());
                    }
                    if (solbeDex.offlineMode.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setOfflineMode(solbeDex.offlineMode.get());
                    }
                    if (solbeDex.tags.isSet()) {
                        SolbedexPreferences.getInstance(appContext).saveTags(solbeDex.tags.get());
                    }
                    if (solbeDex.silenceStart.isSet() && solbeDex.silenceEnd.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setSilenceWindow(solbeDex.silenceStart.get(),
                                solbeDex.silenceEnd.get());
                    }
                    if (solbeDex.callback.isSet()) {
                        SolbedexPreferences.getInstance(appContext).setCallback(solbeDex.callback.get());
                    }
                    // Persists an id given to updateInstanceId while there was no context to write
                    // it with.
                    if (!instanceId.equals("")) {
                        SolbedexPreferences.getInstance(appContext).setInstanceId(instanceId);
                    }
                }
                created = true;
            }
        }
    }

    /**
     * Clearing appContext here is why the Builder constructor assigns the context only after
     * creating this object.
     */
    private SolbeDex() {
        appContext = null;
        appKey = new PendingValue();
        uuid = new PendingValue();
        devMode = new PendingValue();
        offlineMode = new PendingValue();
        tags = new PendingValue();
        silenceStart = new PendingValue();
        silenceEnd = new PendingValue();
        callback = new PendingValue();
    }

    /**
     * Enqueues SolbedexService under the unique name "solbedex_worker". REPLACE cancels any
     * pending or running job with that name before adding the new one, so repeated start() calls
     * never stack workers.
     */
    public static void start() {
        if (appContext != null) {

            OneTimeWorkRequest request =
                    new OneTimeWorkRequest.Builder(SolbedexService.class)
                            .addTag("solbedex_worker")
                            .build();

            WorkManager.getInstance(appContext).enqueueUniqueWork("solbedex_worker", ExistingWorkPolicy.REPLACE, request);
        }
    }

    /**
     * Cancels by the same unique name that start() uses, so the two strings must stay identical.
     */
    public static void stop() {
        if (appContext != null) {
            WorkManager.getInstance(appContext).cancelUniqueWork("solbedex_worker");
        }
    }

    public static void setTags(Map<String, String> tags) {
        if (appContext != null) {
            SolbedexPreferences.getInstance(appContext).saveTags(tags);
        }
    }

    /**
     * The static field is updated even without a context, so a later build() can persist the id.
     * With a context, the id is stored now and a broadcast announces it.
     */
    public static void updateInstanceId(String instanceId) {
        SolbeDex.instanceId = instanceId;
        if (appContext != null) {
            SolbedexPreferences.getInstance(appContext).setInstanceId(instanceId);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("SOLBEDEX_NEW_INSTANCE_ID");
            appContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Only sends a broadcast; nothing is stored.
     */
    public static void updateFences() {
        if (appContext != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("SOLBEDEX_UPDATE_FENCES");
            appContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Process-wide flag that build() sets and isCreated() reports. It is never reset.
     */
    private static boolean created = false;

    public static boolean isCreated() {
       return created;
    }

    /**
     * Public string constants whose values equal their own names.
     */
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
