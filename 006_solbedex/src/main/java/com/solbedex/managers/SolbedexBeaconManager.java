/*
 * A started Android service that scans for Bluetooth beacons in repeating windows. On start it
 * reads preferences, builds a region from the stored UUID, registers several beacon layouts and
 * binds to the AltBeacon manager. Once bound, it sets a distance model and an RSSI filter, adds a
 * range notifier and posts startScanTask. startScanTask ranges for 5 seconds; stopScanTask then
 * turns the collected readings into Beacon2 entries, stores them in SolbedexDataManager,
 * broadcasts "BroadcastBeaconUpdate" and schedules the next start 5 seconds later. The beacons
 * list is shared between the notifier and stopScanTask.
 */
package com.solbedex.managers;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import com.solbedex.classes.Beacon2;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.ArmaRssiFilter;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SolbedexBeaconManager extends Service implements BeaconConsumer {

    public final String tag = "SolbedexBeaconManager";

    // Settings
    private final int initialDelay = 5;
    private final int retryCount = 5;

    // Managers
    private BeaconManager beaconManager;
    private Region region;

    // Objects
    private ArrayList<Beacon> beacons = new ArrayList<>();
    private Context context;

    // Handler
    private Handler handler;

    // Flags
    private boolean debugEnabled = false;
    /**
     * Readings that arrive while this is false are dropped by the notifier. startScanTask sets it
     * and stopScanTask clears it.
     */
    private boolean scanning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The debug flag is read once per start, so a preference change applies from the next
        // onStartCommand.
        debugEnabled = SolbedexPreferences.getInstance(this).isDevMode();
        if (debugEnabled) {
            Log.d(tag, "Beacon update started!");
        }

        context = this;
        handler = new Handler();
        // The stored UUID is passed as the region's unique name. With all three identifiers null,
        // the region does not filter beacons by id.
        region = new Region(SolbedexPreferences.getInstance(this).getUuid(), null, null, null);
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Six layouts are registered so that beacons in any of these formats reach the same range
        // callback. Each onStartCommand appends them to the manager's parser list again.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")); // AltBeacon
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")); // Eddystone-UID
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15")); // Eddystone-TLM
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v")); // Eddystone-URL
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v")); // UriBeacon
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")); // iBeacon
        // Scanning does not start here. It starts from onBeaconServiceConnect once the manager has
        // connected.
        beaconManager.bind(this);

        // The system does not recreate this service after killing it unless it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unbind first, then drop any pending start or stop task so no cycle runs after
        // destruction, then publish an empty list so readers see no stale beacons.
        beaconManager.unbind(this);
        handler.removeCallbacksAndMessages(null);
        SolbedexDataManager.getInstance().setBeacons(new ArrayList<Beacon2>());

        if (debugEnabled) {
            Log.d(tag, "Beacon update stopped!");
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onBeaconServiceConnect() {
        if (debugEnabled) {
            Log.d(tag, "Connected!");
        }

        // Both calls are static, so they affect every Beacon and ranging session in the process,
        // not only this service.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.89976, 7.7095, 0.111));
        BeaconManager.setRssiFilterImplClass(ArmaRssiFilter.class);

        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> _beacons, Region _region) {
                // Callbacks that come between stopScanTask and the next start are ignored, so only
                // readings from the current window are kept.
                if (scanning) {
                    for (Beacon beacon : _beacons) {
                        if (debugEnabled) {
                            Log.d(tag, "Beacon - " + beacon.getId1().toString() + " - " + beacon.getId2().toInt() + " - " + beacon.getId3().toInt() + " - " + beacon.getDistance());
                        }
                        // Check if beacons already in array
                        Beacon oldBeacon = null;
                        // A linear scan looks for an earlier reading that equals this one by
                        // Beacon.equals. This keeps at most one entry per beacon in each window.
                        for (Beacon b : beacons) {
                            if (b != null && b.equals(beacon)) {
                                oldBeacon = b;
                                break;
                            }
                        }
                        // If beacon already in array
                        if (oldBeacon != null) {
                            // Replace only if the new reading is more accurate than the previous one
                            if (beacon.getDistance() > 0 && (beacon.getDistance() < oldBeacon.getDistance() || oldBeacon.getDistance() < 0)) {
                                // Example: an old 3.2 m reading and a new 2.5 m reading means the
                                // new one replaces it, while a new 4.0 m reading keeps the old. An
                                // old -1 (unknown) is replaced by any positive reading, and a new
                                // reading of 0 or less never replaces.
                                if (debugEnabled) {
                                    Log.d(tag, "Replace old beacon");
                                }
                                // This removes the stored element that equals the new reading, so
                                // the add below puts the closer reading in its place at the end of
                                // the list.
                                beacons.remove(beacon);
                            } else {
                                if (debugEnabled) {
                                    Log.d(tag, "Accuracy is worst or same then old one");
                                }
                                // Skipping the add keeps the earlier, closer reading.
                                continue;
                            }
                        }
                        if (debugEnabled) {
                            Log.d(tag, "Beacon added");
                        }
                        beacons.add(beacon); // Add new beacon to the end of list
                    }
                }
            }
        });

        // A delay of 0 queues the first scan on the handler instead of running it inside this
        // callback.
        handler.postDelayed(startScanTask, 0);
    }

    // Handler
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            // Clearing the queue first leaves at most one pending start or stop, so cycles never
            // overlap.
            handler.removeCallbacksAndMessages(null);

            if (debugEnabled) {
                Log.d(tag, "Start scanning");
            }

            scanning = true;

            try {
                // On RemoteException only the stack trace is printed. The stop task is still
                // scheduled and the cycle continues.
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The ranging window lasts 5000 ms before the readings are collected.
            handler.postDelayed(stopScanTask, 5000);
        }
    };

    // Handler
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            if (debugEnabled) {
                Log.d(tag, "Stop scanning");
            }

            scanning = false;

            try {
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Any queued task is removed before the next start is posted below, keeping a single
            // cycle.
            handler.removeCallbacksAndMessages(null);

            if (debugEnabled) {
                Log.d(tag, "Total beacons - " + beacons.size());
            }

            ArrayList<Beacon2> beaconList = new ArrayList<>();
            for (Beacon beacon : beacons) {
                String uuid = beacon.getId1().toString();
                int major = beacon.getId2().toInt();
                int minor = beacon.getId3().toInt();
                int power = beacon.getTxPower();
                int rssi = beacon.getRssi();
                double dist = beacon.getDistance();

                String status;
                // Example: -1 gives "unknown", 0.4 gives "immediate", 3.0 gives "near" and 12
                // gives "far". Exactly 1 counts as "near" and exactly 10 as "far".
                if (dist < 0) {
                    status = "unknown";
                } else if (dist < 1) {
                    status = "immediate";
                } else if (dist < 10) {
                    status = "near";
                } else {
                    status = "far";
                }

                if (debugEnabled) {
                    Log.d(tag, "    Beacon - " + minor + " - " + major + " - " + dist + " - " + power + " - " + rssi);
                }
                // Id1 is stored as uuid, Id2 as major and Id3 as minor, in that order.
                beaconList.add(new Beacon2(uuid, major, minor, status, power, rssi));
            }
            // The stored list is replaced as a whole each cycle, so a beacon not heard in this
            // window drops out.
            SolbedexDataManager.getInstance().setBeacons(beaconList);
            // Clearing makes the next window start empty instead of comparing against old
            // distances.
            beacons.clear();

            // context is set in onStartCommand, so it is non-null whenever a cycle runs.
            if (context != null) {
                Intent intent = new Intent();
                intent.setAction("BroadcastBeaconUpdate");
                context.sendBroadcast(intent);
            } else {
                if (debugEnabled) {
                    Log.d(tag, "Can't send NEW_BEACON_UPDATE intent: Context is null");
                }
            }

            // The next window starts 5 s after this stop, giving 5 s of ranging and then 5 s idle.
            handler.postDelayed(startScanTask, 5000);
        }
    };


}
