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

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.ArmaRssiFilter;

import com.solbedex.classes.BeaconRecord;

/**
 * Service that ranges beacons for 5 seconds and then pauses for 5 seconds, publishing the nearest
 * reading per beacon after each scan.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SolbedexBeaconManager extends Service implements BeaconConsumer {

    // debug logcat tag
    public final String logTag = "SolbedexBeaconManager";
    // beacon scanning interval
    private final int scanIntervalSeconds = 5;
    // beacon scanning duration
    private final int scanDurationSeconds = 5;

    // service context
    private Context context;
    // handler for periodical beacon scanning
    private Handler handler;
    // list of discovered beacons
    private ArrayList<Beacon> beacons = new ArrayList<Beacon>();
    // beacon scanning region
    private Region region;
    // beacon manager class instance
    private BeaconManager beaconManager;

    // debug switch
    private boolean debug = false;

    // beacon scanning switch
    private boolean scanning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.debug = SolbedexManager.getInstance(this).isDebugMode();

        if(this.debug) Log.d(this.logTag, "Beacon update started!");

        // setup context
        context = this;

        // setup handler for periodical beacon scanning
        handler = new Handler();

        // setup scanning region
        region = new Region(SolbedexManager.getInstance(this).getBeaconRegionId(), null, null, null);

        // init beacon manager
        beaconManager = BeaconManager.getInstanceForApplication(this);

        // some beacon spec formats
        ArrayList<String> beaconSpecs = new ArrayList<String>();
        // Parser layouts for the AltBeacon library; each adds one beacon advertisement format that
        // the scanner can decode.
        beaconSpecs.add("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
        beaconSpecs.add("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
        beaconSpecs.add("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15");
        beaconSpecs.add("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v");
        beaconSpecs.add("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v");
        beaconSpecs.add("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

        // add specs to beacon manager
        for(String beaconSpec: beaconSpecs) {
            BeaconParser beaconParser = new BeaconParser()
                    .setBeaconLayout(beaconSpec);

            beaconManager.getBeaconParsers().add(beaconParser);
        }

        // bind to start service with callback (@onBeaconServiceConnect)
        beaconManager.bind(this);

        // The service is not restarted after being killed; it must be started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // unbind from service
        beaconManager.unbind(this);
        // stop handler and clear messages
        handler.removeCallbacksAndMessages(null);
        // update beacons data in SolbedexDataManager
        SolbedexDataManager.getInstance().setBeacons(new ArrayList<BeaconRecord>());
        // debug if necessary
        if(this.debug) Log.d(this.logTag, "Beacon update stopped!");

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onBeaconServiceConnect() {
        if(this.debug) Log.d(this.logTag, "Connected!");

        // config distance calculator
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.89976, 7.7095, 0.111));

        // config RSSI filter
        BeaconManager.setRssiFilterImplClass(ArmaRssiFilter.class);

        // add beacon ranging listener (scan beacon)
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> newBeacons, Region region) {
                    // Readings that arrive outside a scan window are dropped.
                    if (scanning) {
                        for (Beacon newBeacon : newBeacons) {

                            // debug
                            if (debug)
                                Log.d(logTag, "Beacon - " + newBeacon.getId1().toString() + " - " + newBeacon.getId2().toInt() + " - " + newBeacon.getId3().toInt() + " - " + newBeacon.getDistance());

                            // find old beacon with same id
                            Beacon oldBeacon = null;

                            for (Beacon beacon : beacons) {
                                // Beacon equality is by identifiers, so repeat readings of one
                                // beacon in a window match.
                                if (beacon != null && beacon.equals(newBeacon)) {
                                    oldBeacon = beacon;
                                    break;
                                }
                            }

                            // replace if available
                            if (oldBeacon != null) {
                                // A new reading replaces an old one only if it has a positive
                                // distance that is closer, or if the old distance was negative
                                // (unknown).
                                if (newBeacon.getDistance() > 0 && ((newBeacon.getDistance() < oldBeacon.getDistance()) || (oldBeacon.getDistance() < 0))) {
                                    if (debug) Log.d(logTag, "Replace old beacon");
                                    // remove(newBeacon) finds the old entry through equals on the
                                    // identifiers.
                                    beacons.remove(newBeacon);
                                } else {
                                    if (debug)
                                        Log.d(logTag, "Accuracy is worst or same then old one");
                                    continue;
                                }
                            }

                            // debug
                            if (debug) Log.d(logTag, "Beacon added");

                            // add to list of beacons
                            beacons.add(newBeacon);
                        }
                    }
            }
        });

        // handler and runnables for periodical beacon scanning
        handler.postDelayed(scanRunnable, 0);
    }

    // beacon scanning end (data collecting) runnable
    // scan duration is defined in scanDurationSeconds
    private Runnable collectRunnable = new Runnable() {
        public void run() {
            // debug
            if(debug) Log.d(logTag, "Stop scanning");

            // stop beacon scanning
            scanning = false;
            try {
                // Ranging is stopped before collecting, so the list is not changed by callbacks
                // while it is copied.
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // stop handler and clear all messages
            handler.removeCallbacksAndMessages(null);

            // debug if necessary
            if(debug) Log.d(logTag, "Total beacons - " + beacons.size());

            // get beacons data
            ArrayList<BeaconRecord> beaconRecords = new ArrayList<BeaconRecord>();

            for (Beacon beacon: beacons) {
                String id = beacon.getId1().toString();
                int major = beacon.getId2().toInt();
                int minor = beacon.getId3().toInt();
                double distance = beacon.getDistance();
                String proximity;

                // Distance bands in metres: under 1 is immediate, under 10 is near, the rest are
                // far; negative means unknown.
                if(distance < 0) proximity = "unknown";
                else if(distance < 1) proximity = "immediate";
                else if(distance < 10) proximity = "near";
                else proximity = "far";

                // debug if necessary
                if(debug) Log.d(logTag, "    Beacon - " + beacon.getId3().toInt() + " - " + beacon.getId2().toInt() + " - " + beacon.getDistance());

                beaconRecords.add(new BeaconRecord(id, major, minor, proximity));
            }

            // set beacons data in SolbedexDataManager
            SolbedexDataManager.getInstance().setBeacons(beaconRecords);

            // clear list
            beacons.clear();

            // check context
            if(context != null) {
                // fire new beacon update
                Intent intent = new Intent();
                // Listeners for beacon updates must register for this action string.
                intent.setAction("BroadcastBeaconUpdate");
                context.sendBroadcast(intent);
            } else {
                // debug
                if(debug) Log.d(logTag, "Can't send NEW_BEACON_UPDATE intent: Context is null");
            }

            // run scanRunnable @scanIntervalSeconds
            handler.postDelayed(scanRunnable, scanIntervalSeconds * 1000);
        }
    };

    // beacon scanning start (data scanning) runnable
    private Runnable scanRunnable = new Runnable() {
        public void run() {
            // stop handler and all messages
            handler.removeCallbacksAndMessages(null);

            // debug
            if(debug) Log.d(logTag, "Start scanning");

            // start beacon scanning
            scanning = true;
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // run collectRunnable @scanDurationSeconds
            handler.postDelayed(collectRunnable, scanDurationSeconds * 1000);
        }
    };
}
