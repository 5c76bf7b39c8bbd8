package com.solbedex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexError;
import com.solbedex.example.RobolectricHost;
import com.solbedex.services.SolbedexService;
import com.solbedex.stubs.backend.FencingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Runs the SDK as an app does, against the backend stand-in in stubs/backend/fences.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final double[] START = {52.5210, 13.4060};         // outside every fence
    static final double[] NEAR_CAFE = {52.5218, 13.4052};     // 50 m from the cafe's border
    static final double[] IN_CAFE = {52.5227, 13.4050};
    static final double[] NORTH_OF_CAFE = {52.5240, 13.4050};
    static final double[] IN_PARK = {52.5200, 13.4125};
    static final double[] NEAR_SHOP = {52.5205, 13.4040};     // 65 m from the shop's beacon
    static final String SHOP_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    static final String[] ACTIONS = {SolbedexService.NEW_FENCE_LIST, SolbedexService.NEW_DISTANCE,
            SolbedexService.NEW_INTERVAL, SolbedexService.BEACON_SCAN, SolbeDex.SolbedexEventEnter,
            SolbeDex.SolbedexEventExit, SolbeDex.SolbedexEventDwell, SolbeDex.SolbedexEventCross,
            SolbeDex.SolbedexActionBasic, SolbeDex.SolbedexActionData};

    Application app;
    RobolectricHost host;
    FencingServer server;
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> callbacks = new ArrayList<>();

    final SolbedexServiceCallback callback = new SolbedexServiceCallback() {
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
        TestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = new FencingServer(0, Paths.get("stubs/backend/fences.json"));
        server.start();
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
        SolbeDex.stop();
        host.idle();
        server.stop();
        System.clearProperty("solbedex.server.url");
    }

    SolbeDex.Builder builder() {
        return new SolbeDex.Builder(app, "test-app-key", callback)
                .setForeground("Tracking", "SolbeDex runs", android.R.drawable.ic_dialog_map);
    }

    /** start() up to the first fence list, fetched around START. */
    void startTracking() throws Exception {
        SolbeDex.start();
        host.runServiceRequests();
        host.awaitAlarm();
        round(START);
    }

    /** One fix, waiting until the SDK has scheduled its next one. */
    void round(double[] point) throws Exception {
        host.gpsRound(point[0], point[1]);
        host.awaitAlarm();
    }

    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(broadcasts)) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The location names of the event broadcasts with this action. */
    List<String> names(String action) {
        List<String> names = new ArrayList<>();
        for (Intent intent : received(action)) {
            names.add(intent.getStringExtra(SolbeDex.SolbedexLocationName));
        }
        return names;
    }

    List<String> messageTitles() {
        List<String> titles = new ArrayList<>();
        for (Intent intent : received(SolbeDex.SolbedexActionBasic)) {
            titles.add(((SolbedexActionBasic) intent.getSerializableExtra(SolbeDex.SolbedexActionBasicContent)).getTitle());
        }
        return titles;
    }
}
