/*
 * Drives the SDK end to end inside a single Robolectric test. run starts a FencingServer, points
 * the SDK at its port through a system property and stops the server in a finally block. walk then
 * builds the SDK once and starts it, and for each PATH point fires one GPS round and waits for the
 * next alarm. Printer is registered for eight actions and prints each broadcast in a format chosen
 * by its action.
 */
package com.solbedex.example;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solbedex.SolbeDex;
import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexError;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.services.SolbedexService;
import com.solbedex.stubs.backend.FencingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The start: an app that builds and starts the SDK, walks into and out of the "Cafe Mitte" fence of
 * stubs/backend/fences.json and prints every broadcast it receives. Robolectric is the Android host
 * and the backend stand-in runs in-process. Run it with: mvn -q test -Dtest=SolbedexExample
 */
@RunWith(RobolectricTestRunner.class)
public class SolbedexExample {

    /** The walk: start south of the cafe, approach it, stand in it, leave it to the north. */
    private static final double[][] PATH = {
            {52.5210, 13.4060}, {52.5218, 13.4052}, {52.5227, 13.4050}, {52.5240, 13.4050}};

    @Test
    public void run() throws Exception {
        FencingServer server = new FencingServer(0, Paths.get("stubs/backend/fences.json"));
        server.start();
        // Set before walk makes any SDK call, and left set after the test ends.
        System.setProperty("solbedex.server.url", "http://127.0.0.1:" + server.getPort());
        try {
            walk(RuntimeEnvironment.getApplication());
        } finally {
            server.stop();
        }
    }

    private void walk(Application app) throws Exception {
        RobolectricHost host = new RobolectricHost(app);
        // Registered before build and start, so broadcasts sent while the SDK starts up also reach
        // Printer.
        app.registerReceiver(new Printer(), printedActions());

        // build checks the stored foreground title, text and small icon, and fails if any is
        // missing while foreground mode is on. On Android 8 and later foreground mode is always
        // forced on, so leaving out setForeground there would make build throw.
        new SolbeDex.Builder(app, "example-app-key", new SolbedexServiceCallback() {
            @Override
            public void onStarted() {
                System.out.println("started");
            }

            @Override
            public void onStopped() {
                System.out.println("stopped");
            }

            @Override
            public void onError(SolbedexError error) {
                System.out.println("error: " + error.getCode() + " " + error.getMessage());
            }
        })
                .setTags(Collections.singletonMap("visitor", "example"))
                .setForeground("SolbeDex example", "Tracking fences", android.R.drawable.ic_dialog_map)
                .build();

        SolbeDex.start();
        // start only requests the service. runServiceRequests creates and starts it, and
        // awaitAlarm waits for its first alarm, which the first gpsRound fires.
        host.runServiceRequests();
        host.awaitAlarm();
        for (double[] point : PATH) {
            System.out.println("-- fix at " + point[0] + ", " + point[1]);
            host.gpsRound(point[0], point[1]);
            // fireAlarm throws when nothing is scheduled, so each round must wait for the alarm
            // that the previous round caused.
            host.awaitAlarm();
        }
        SolbeDex.stop();
        // idle drains the main looper and then runs runServiceRequests, which destroys the service
        // stopped above.
        host.idle();
    }

    private static IntentFilter printedActions() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{SolbedexService.NEW_FENCE_LIST, SolbedexService.NEW_DISTANCE,
                SolbeDex.SolbedexEventEnter, SolbeDex.SolbedexEventExit, SolbeDex.SolbedexEventDwell,
                SolbeDex.SolbedexEventCross, SolbeDex.SolbedexActionBasic, SolbeDex.SolbedexActionData}) {
            filter.addAction(action);
        }
        return filter;
    }

    /** Prints each broadcast as an app would receive it. */
    private static class Printer extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SolbedexService.NEW_FENCE_LIST.equals(action)) {
                ArrayList<SolbedexFenceView> fences = intent.getParcelableArrayListExtra("fences");
                StringBuilder names = new StringBuilder();
                for (SolbedexFenceView fence : fences) {
                    // A separator goes in only once a name is already there, so two fences print
                    // as "A (t1), B (t2)".
                    names.append(names.length() > 0 ? ", " : "").append(fence.getName()).append(" (").append(fence.getType()).append(")");
                }
                System.out.println("fence list: " + names);
            } else if (SolbedexService.NEW_DISTANCE.equals(action)) {
                // If the inside extra is missing, it reads as false.
                System.out.println("distance: " + intent.getStringExtra("distance") + " m, inside: " + intent.getBooleanExtra("inside", false));
            } else if (SolbeDex.SolbedexActionBasic.equals(action)) {
                SolbedexActionBasic basic = (SolbedexActionBasic) intent.getSerializableExtra(SolbeDex.SolbedexActionBasicContent);
                System.out.println("action basic: " + basic.getTitle() + " - " + basic.getBody());
            } else if (SolbeDex.SolbedexActionData.equals(action)) {
                SolbedexActionData data = (SolbedexActionData) intent.getSerializableExtra(SolbeDex.SolbedexActionDataContent);
                System.out.println("action data: offer=" + data.getValue("offer"));
            } else {
                // The four actions left are the fence events (enter, exit, dwell and cross), and
                // only the location name is printed for them.
                System.out.println(action + ": " + intent.getStringExtra(SolbeDex.SolbedexLocationName));
            }
        }
    }
}
