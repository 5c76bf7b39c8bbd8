/*
 * Runs a repeating beacon scan and publishes each cycle's result. onStartCommand builds the region
 * and beacon layouts and binds to the scanning service. onBeaconServiceConnect installs the range
 * notifier and starts the first scanTask. scanTask starts ranging and schedules reportTask, and
 * the notifier fills beaconList only while the shared scanning flag is set. reportTask stops
 * ranging, converts the list to Beacon2 objects with a proximity bucket, stores them in
 * SolbedexDataManager, broadcasts "BroadcastBeaconUpdate" and schedules the next scanTask. Both
 * tasks are posted on one Handler, so each removeCallbacksAndMessages(null) cancels whichever of
 * them is pending.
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
import android.text.TextUtils;
import android.util.Log;

import com.solbedex.classes.Beacon2;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.ArmaRssiFilter;

/**
 * Started service that scans for beacons in repeating cycles and publishes each cycle's result to
 * SolbedexDataManager. A cycle is 5 s ranging followed by 5 s idle.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SolbedexBeaconManager extends Service implements BeaconConsumer {

    public final String logTag = "SolbedexBeaconManager";
    /**
     * Length of a ranging window in seconds; scanTask posts reportTask this many seconds (times
     * 1000 for milliseconds) after ranging starts.
     */
    private final int rangeLimit = 5;
    /**
     * Idle gap in seconds before the next scanTask, used after each report and after a failed
     * ranging start.
     */
    private final int notifyLimit = 5;

    private BeaconManager beaconManager;
    private Region region;
    private RangeNotifier rangeNotifier;
    /**
     * Beacons seen in the current window, at most one entry per beacon as decided by equals;
     * cleared after every report.
     */
    private ArrayList<Beacon> beaconList = new ArrayList<>();
    private Context serviceContext;
    private boolean debugEnabled = false;
    /**
     * Created in onStartCommand; every post and cancel in this class goes through it.
     */
    private Handler handler;
    /**
     * Set only between scanTask starting ranging and reportTask stopping it; ranging callbacks
     * outside that window are ignored.
     */
    private boolean scanning = false;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        debugEnabled = PreferenceStore.getInstance(this).isDevMode();

        if (debugEnabled) Log.d(logTag, "Beacon update started!");

        serviceContext = this;
        handler = new Handler();

        // Only the first identifier (the UUID from preferences, any UUID when none is set) is
        // matched; major and minor stay null, so any values pass.
        String uuid = PreferenceStore.getInstance(this).getUuid();
        // The region name is a fixed label; only the identifiers decide which beacons are ranged.
        region = new Region("SolbedexRegion", TextUtils.isEmpty(uuid) ? null : Identifier.parse(uuid), null, null);

        beaconManager = BeaconManager.getInstanceForApplication(this);

        // Each layout added here lets the manager parse one advertisement format. Only formats
        // with three "i:" fields yield beacons that pass the three-identifier check in the
        // notifier.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v"));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Binding is asynchronous; onBeaconServiceConnect is called once the scanning service is
        // ready, and no scan starts before that.
        beaconManager.bind(this);

        // If the system kills the service it is not recreated; scanning resumes only on a new
        // start request.
        return Service.START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        beaconManager.unbind(this);
        // The notifier is removed from the application-wide manager so it does not outlive this
        // service.
        if (rangeNotifier != null) beaconManager.removeRangeNotifier(rangeNotifier);
        // Cancels any pending scanTask or reportTask so neither runs against the unbound manager.
        handler.removeCallbacksAndMessages(null);
        // Publishes an empty list so readers do not keep showing the last cycle's beacons after
        // the service stops.
        SolbedexDataManager.getInstance().setBeacons(new ArrayList<Beacon2>());

        if (debugEnabled) Log.d(logTag, "Beacon update stopped!");

        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {

        // The service is start-only; binding to it returns no interface.
        return null;
    }

    @Override public void onBeaconServiceConnect() {

        if (debugEnabled) Log.d(logTag, "Connected!");

        // Set statically on Beacon, so this distance model applies to every Beacon in the process,
        // including those read in reportTask.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.89976, 7.7095, 0.111));
        // Also process-wide: RSSI smoothing for all ranged beacons uses this filter class.
        BeaconManager.setRssiFilterImplClass(ArmaRssiFilter.class);

        beaconManager.addRangeNotifier(rangeNotifier = new RangeNotifier() {

            @Override public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                if (scanning) {
                    for (Beacon newBeacon : beacons) {

                        // Beacons with fewer than three identifiers are skipped, so getId2 and
                        // getId3 below and in reportTask always have a value to read.
                        if (newBeacon.getIdentifiers().size() >= 3) {

                            if (debugEnabled)
                                Log.d(logTag, "Beacon - " + newBeacon.getId1().toString() + " - " + newBeacon.getId2().toInt() + " - " + newBeacon.getId3().toInt() + " - " + newBeacon.getDistance());

                            Beacon oldBeacon = null;

                            // Linear search for an entry equal to the new beacon; at most one can
                            // exist because a match is always removed before the new one is added.
                            for (Beacon bc : beaconList) {

                                if (bc != null && bc.equals(newBeacon)) {
                                    oldBeacon = bc;

                                    break;
                                }
                            }

                            if (oldBeacon != null) {

                                // Replace only with a valid distance that is closer, or when the old one had none
                                if (newBeacon.getDistance() > 0 && (newBeacon.getDistance() < oldBeacon.getDistance() || oldBeacon.getDistance() < 0)) {

                                    if (debugEnabled) Log.d(logTag, "Replace old beacon");

                                    // Removes the entry equal to newBeacon, that is oldBeacon, so
                                    // the add below leaves one entry for this beacon.
                                    beaconList.remove(newBeacon);

                                } else {

                                    if (debugEnabled) Log.d(logTag, "Accuracy is worst or same then old one");

                                    continue;
                                }
                            }

                            if (debugEnabled) Log.d(logTag, "Beacon added");

                            beaconList.add(newBeacon);
                        }
                    }
                }
            }
        });

        // A zero delay runs the first scan on the handler's next pass rather than inside this
        // callback.
        handler.postDelayed(scanTask, 0);
    }

    private Runnable scanTask = new Runnable() {
        @Override public void run() {

            // Drops any pending task so only one scan/report chain is ever queued.
            handler.removeCallbacksAndMessages(null);

            if (debugEnabled) Log.d(logTag, "Start scanning");

            scanning = true;

            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
                // Nothing is ranged, so no report is published; the next scan follows the idle gap.
                scanning = false;
                handler.postDelayed(scanTask, notifyLimit * 1000);
                return;
            }

            handler.postDelayed(reportTask, rangeLimit * 1000);
        }
    };

    private Runnable reportTask = new Runnable() {
        @Override public void run() {

            if (debugEnabled) Log.d(logTag, "Stop scanning");

            scanning = false;

            try {
                // A failure here is only printed; the report still goes out with whatever was
                // collected.
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Clears pending tasks before the next scan is scheduled at the end, keeping a single
            // chain.
            handler.removeCallbacksAndMessages(null);

            if (debugEnabled) Log.d(logTag, "Total beacons - " + beaconList.size());

            ArrayList<Beacon2> beacons = new ArrayList<>();

            for (Beacon beacon : beaconList) {

                String uuid = beacon.getId1().toString();
                int major = beacon.getId2().toInt();
                int minor = beacon.getId3().toInt();
                double distance = beacon.getDistance();
                int txpower = beacon.getTxPower();
                int rssi = beacon.getRssi();
                String proximity = "unknown";

                // Buckets by distance in metres, for example -1 gives unknown, 0.6 immediate, 4.2
                // near and 12 far.
                if (distance < 0) {
                    proximity = "unknown";
                } else if (distance < 1) {
                    proximity = "immediate";
                } else if (distance < 10) {
                    proximity = "near";
                } else {
                    proximity = "far";
                }

                if (debugEnabled)
                    Log.d(logTag, "    Beacon - " + minor + " - " + major + " - " + distance + " - " + txpower + " - " + rssi);

                // Only the proximity bucket is kept; the numeric distance is not passed on.
                beacons.add(new Beacon2(uuid, major, minor, proximity, txpower, rssi));
            }

            // The published list is built fresh each cycle, so clearing beaconList next does not
            // change it.
            SolbedexDataManager.getInstance().setBeacons(beacons);

            beaconList.clear();

            if (serviceContext != null) {

                Intent intent = new Intent();
                intent.setAction("BroadcastBeaconUpdate");
                // Receivers use this broadcast as the signal to read the new beacons from
                // SolbedexDataManager.
                serviceContext.sendBroadcast(intent);
            } else {

                if (debugEnabled)
                    Log.d(logTag, "Can't send NEW_BEACON_UPDATE intent: Context is null");
            }

            // Starts the idle gap; scanTask then opens the next ranging window.
            handler.postDelayed(scanTask, notifyLimit * 1000);
        }
    };
}
