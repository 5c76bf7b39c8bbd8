/*
 * Drives the SDK end to end the way an app would. Before each test it clears the SDK's static
 * state, starts a FencingServer loaded from fences.json, points the solbedex.server.url property
 * at that server, wraps the application in a RobolectricHost and records every broadcast whose
 * action is in ACTIONS. Subclasses build the SDK with builder(), call startTracking(), advance it
 * with round() or fix(), and read results back through received(), names() and messageTitles().
 * After each test, stopAll() stops the SDK, drains the host, then stops the server and clears the
 * property.
 */
package com.solbedex;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexError;
import com.solbedex.classes.SolbedexEvent;
import com.solbedex.classes.SolbedexFence;
import com.solbedex.classes.SolbedexFenceBeacon;
import com.solbedex.example.RobolectricHost;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.services.SolbedexService;
import com.solbedex.stubs.backend.FencingServer;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Runs the SDK as an app does, against the backend stand-in in stubs/backend/fences.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Each position is {latitude, longitude}, which is the order round() passes to the host.
     */
    protected static final double[] START = {52.5210, 13.4060};         // outside every fence
    protected static final double[] NEAR_CAFE = {52.5218, 13.4052};     // 50 m from the cafe's border
    protected static final double[] IN_CAFE = {52.5227, 13.4050};
    protected static final double[] NORTH_OF_CAFE = {52.5240, 13.4050};
    protected static final double[] IN_PARK = {52.5200, 13.4125};
    protected static final double[] NEAR_SHOP = {52.5205, 13.4040};     // 65 m from the shop's beacon
    /**
     * Every beacon fence built by fence() gets this UUID, together with 7, 8 and the proximity
     * "near". FenceRulesTest's seeBeacon() reports a beacon with the same three values.
     */
    protected static final String SHOP_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * The receiver registered in startHostAndServer() listens only for these actions. A broadcast
     * with any other action never reaches broadcasts, so received() returns an empty list for it.
     */
    protected static final String[] ACTIONS = {SolbedexService.NEW_FENCE_LIST, SolbedexService.NEW_DISTANCE,
            SolbedexService.NEW_INTERVAL, SolbedexService.BEACON_SCAN, SolbedexService.REPORT_SENT, SolbeDex.SolbedexEventEnter,
            SolbeDex.SolbedexEventExit, SolbeDex.SolbedexEventDwell, SolbeDex.SolbedexEventCross,
            SolbeDex.SolbedexActionBasic, SolbeDex.SolbedexActionData};

    protected Application app;
    protected RobolectricHost host;
    protected FencingServer server;
    protected final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the callback calls in order: "started", "stopped", or the enum name of an error's
     * code.
     */
    protected final List<String> callbacks = new ArrayList<>();

    /**
     * Passed to every Builder that builder() creates.
     */
    protected final SolbedexServiceCallback callback = new SolbedexServiceCallback() {
        @Override
        public void onStarted() {
            callbacks.add("started");
        }

        @Override
        public void onStopped() {
            callbacks.add("stopped");
        }

        @Override
        public void onError(SolbedexError error) {
            callbacks.add(error.getCode().name());
        }
    };

    @Before
    public void startHostAndServer() throws Exception {
        // Runs before anything reads the SDK's singletons, so no state from an earlier test leaks
        // into this one.
        TestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = new FencingServer(0, Paths.get("stubs/backend/fences.json"));
        server.start();
        // RetryTest later overwrites this property with the port of its own server.
        System.setProperty("solbedex.server.url", "http://127.0.0.1:" + server.getPort());
        host = new RobolectricHost(app);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopAll() {
        // The SDK is stopped and its queued work run before the server goes away, so any requests
        // the stop causes still find a server.
        SolbeDex.stop();
        host.idle();
        server.stop();
        System.clearProperty("solbedex.server.url");
    }

    /**
     * Supplies a notification title, text and a non-zero icon. SolbeDexBuilderTest shows that
     * build() throws IllegalStateException without a notification or with icon 0.
     */
    protected SolbeDex.Builder builder() {
        return new SolbeDex.Builder(app, "test-app-key", callback)
                .setForeground("Tracking", "SolbeDex runs", android.R.drawable.ic_dialog_map);
    }

    /** start() up to the first fence list, fetched around START. */
    protected void startTracking() throws Exception {
        // Must follow build(). The service requests have to run before an alarm can be awaited,
        // and the fix at START answers that first alarm.
        SolbeDex.start();
        host.runServiceRequests();
        host.awaitAlarm();
        round(START);
    }

    /** One fix, waiting until the SDK has scheduled its next one. */
    protected void round(double[] point) throws Exception {
        // Unlike fix(), this leaves firing the alarm and choosing the accuracy to the host's
        // gpsRound().
        host.gpsRound(point[0], point[1]);
        host.awaitAlarm();
    }

    /** Replaces the fences the SDK fetched, so a rule can be tried on one fence alone. */
    protected static SolbedexFence fence(long id, String type, String wkt, float radius, boolean inside,
                                         SolbedexEvent... events) throws Exception {
        // A malformed string throws a JTS ParseException, which this method passes on. WKT puts
        // longitude first, as in "POINT (13.4075 52.5205)".
        Geometry geometry = new WKTReader().read(wkt);
        // Only the type "beacon" builds a SolbedexFenceBeacon; any other type, such as "point" or
        // "polygon", builds a plain SolbedexFence. The name "Fence " + id is what names() reads
        // back later, for example "Fence 102(near)". The events are copied into a new ArrayList,
        // so the fence does not share the caller's varargs array.
        SolbedexFence fence = type.equals("beacon")
                ? new SolbedexFenceBeacon(id, "Fence " + id, type, geometry, radius, SHOP_UUID, 7, 8, "near", "UTC",
                        new ArrayList<>(Arrays.asList(events)), inside, 0)
                : new SolbedexFence(id, "Fence " + id, type, geometry, radius, "UTC",
                        new ArrayList<>(Arrays.asList(events)), inside, 0);
        // The fetched list is replaced by a one-element array, so only this fence takes part in
        // the rules until something sets the fences again.
        SolbedexDataManager.getInstance().setFences(new SolbedexFence[]{fence});
        return fence;
    }

    protected static SolbedexEvent event(String type, int dwellWindow, int cooldownPeriod) {
        // The type's hashCode serves as the event id, so two events of the same type get the same
        // id. The dwell window and cooldown are counted in dwell-timer ticks, as FenceStateTest
        // shows.
        return new SolbedexEvent(type.hashCode(), type, dwellWindow, cooldownPeriod, -1, true, false);
    }

    /** One fix of the given accuracy, waiting until the SDK has scheduled its next one. */
    protected void fix(double latitude, double longitude, float accuracy) throws Exception {
        // Fires the alarm that the previous awaitAlarm() waited for, then delivers the fix with
        // exactly this accuracy.
        host.fireAlarm();
        host.deliverFix(latitude, longitude, accuracy);
        host.awaitAlarm();
    }

    /** Activity recognition reports that the device entered this activity. */
    protected void sendActivity(int activityType) throws Exception {
        // Builds a single ENTER transition with elapsed time 0 and sends it as fill-in to every
        // PendingIntent registered with ActivityRecognitionClient. If none is registered, nothing
        // is sent, and idle() then has nothing to run.
        ActivityTransitionResult result = new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(activityType, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0)));
        Intent fillIn = new Intent().putExtra(ActivityTransitionResult.EXTRA, result);
        for (PendingIntent pendingIntent : ActivityRecognitionClient.getRegisteredPendingIntents()) {
            pendingIntent.send(app, 0, fillIn);
        }
        host.idle();
    }

    protected List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        // Iterates over a snapshot, so broadcasts the receiver adds meanwhile are not seen by this
        // call.
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The location names of the event broadcasts with this action. */
    protected List<String> names(String action) {
        List<String> names = new ArrayList<>();
        for (Intent intent : received(action)) {
            // An entry is null for a broadcast that lacks the location-name extra.
            names.add(intent.getStringExtra(SolbeDex.SolbedexLocationName));
        }
        return names;
    }

    protected List<String> messageTitles() {
        List<String> titles = new ArrayList<>();
        for (Intent intent : received(SolbeDex.SolbedexActionBasic)) {
            // Reads the title of each message's serialized content, in the order the broadcasts
            // arrived.
            titles.add(((SolbedexActionBasic) intent.getSerializableExtra(SolbeDex.SolbedexActionBasicContent)).getTitle());
        }
        return titles;
    }
}
