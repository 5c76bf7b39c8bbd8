/*
 * A service that scans for beacons in repeated cycles. On Android O and later it runs in the
 * foreground with a notification. Once the AltBeacon service is bound, it ranges the region for 5
 * seconds. During that time it collects readings that carry at least three identifiers, keeping
 * one per beacon and preferring the closest valid distance. It then stops ranging, turns each
 * reading into a SolbedexBeacon with a proximity label, stores the list in SolbedexDataManager and
 * broadcasts an update. After a 20-second pause the cycle starts again. The ranging flag and the
 * shared handler tie the two tasks together.
 */
package com.solbedex.managers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.solbedex.classes.SolbedexBeacon;
import com.solbedex.fencing.FenceStateStore;
import com.solbedex.services.EventBroadcaster;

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

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SolbedexBeaconManager extends Service implements BeaconConsumer {

    private Context context;
    private BeaconManager beaconManager;
    private Region region;
    private Handler handler;
    /**
     * Readings from the current ranging window. The list is cleared after each report.
     */
    private ArrayList<Beacon> pendingBeacons = new ArrayList<>();

    public final String logTag = "SolbedexBeaconManager";
    private boolean debug = false;
    /**
     * The range notifier ignores any callbacks that arrive while this is false.
     */
    private boolean ranging = false;
    private final int rangeStartDelaySeconds = 5;
    private final int rangeStopDelaySeconds = 20;

    @Override
    public void onCreate() {
        super.onCreate();
        // Below O the service shows no notification and is not started in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = EventBroadcaster.INSTANCE.createNotificationChannel();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, EventBroadcaster.INSTANCE.getChannelId())
                    .setSmallIcon(SolbedexSettingsManager.getInstance(this).getNotificationSmallIcon())
                    .setContentTitle("Scanning for beacons...")
                    .setContentText("")
                    .build();
            startForeground(new FenceStateStore(this).getNotificationId(), notification);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        debug = SolbedexSettingsManager.getInstance(this).getDevMode();
        context = this;

        handler = new Handler();

        String uuid = SolbedexSettingsManager.getInstance(this).getUUID();
        // Only the UUID is set, as the region's name and first identifier; null major and minor
        // values let the region match every beacon with that UUID. No UUID matches every beacon.
        region = new Region(uuid, uuid.isEmpty() ? null : Identifier.parse(uuid), null, null);

        beaconManager = BeaconManager.getInstanceForApplication(this);
        //AltBeacon
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        //Eddystone uid
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
        //Eddystone tlm
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));
        //Eddystone url
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
        //UriBeacon
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v"));
        //iBeacon
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Scanning begins in onBeaconServiceConnect, which runs once the service is bound.
        beaconManager.bind(this);

        // Not restarted if the system kills the service.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        beaconManager.unbind(this);
        // Removing the scheduled tasks stops the ranging cycle.
        handler.removeCallbacksAndMessages(null);

        SolbedexDataManager.getInstance().setBeacons(new ArrayList<SolbedexBeacon>());

        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onBeaconServiceConnect() {
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.89976, 7.7095, 0.111));
        BeaconManager.setRssiFilterImplClass(ArmaRssiFilter.class);

        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                if(ranging) {
                    for (Beacon beacon : beacons) {
                        // Three identifiers are needed because reportAndPauseTask reads getId1
                        // through getId3.
                        if (beacon.getIdentifiers().size() >= 3) {
                            Beacon duplicate = null;
                            for (Beacon b : pendingBeacons) {
                                if (b != null && b.equals(beacon)) {
                                    duplicate = b;
                                    break;
                                }
                            }

                            // an already seen beacon is only replaced by a closer, valid reading
                            if (duplicate != null) {
                                // A stored reading at 4.2 m is replaced by a new one at 2.5 m. A
                                // new reading of -1 (invalid) is skipped. A stored reading of -1
                                // is replaced by any positive distance.
                                if (beacon.getDistance() > 0 && (beacon.getDistance() < duplicate.getDistance() || duplicate.getDistance() < 0)) {
                                    // remove matches by equals, so it drops the stored duplicate
                                    // before the new reading is added.
                                    pendingBeacons.remove(beacon);
                                } else {
                                    continue;
                                }
                            }

                            pendingBeacons.add(beacon);
                        }
                    }
                }
            }
        });
        // A delay of 0 starts the first window at once, on the handler's thread.
        handler.postDelayed(startRangingTask, 0);

    }

    private Runnable startRangingTask = new Runnable() {
        public void run() {
            // Clearing the handler first leaves only one cycle scheduled.
            handler.removeCallbacksAndMessages(null);

            ranging = true;
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            handler.postDelayed(reportAndPauseTask, rangeStartDelaySeconds * 1000);
        }
    };

    private Runnable reportAndPauseTask = new Runnable() {
        public void run() {
            ranging = false;
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Cancels pending tasks before the next start is scheduled below.
            handler.removeCallbacksAndMessages(null);
            ArrayList<SolbedexBeacon> beaconArrayList = new ArrayList<SolbedexBeacon>();
            for (Beacon beacon : pendingBeacons) {

                String beaconUUID = beacon.getId1().toString();
                int beaconMajor = beacon.getId2().toInt();
                int beaconMinor = beacon.getId3().toInt();
                int power = beacon.getTxPower();
                int rssi = beacon.getRssi();
                double distance = beacon.getDistance();
                String proximity;
                // Examples: 0.6 m is immediate, 3 m is near, 12 m is far, and a negative distance
                // is unknown.
                if (distance < 0) {
                    proximity = "unknown";
                } else if (distance < 1) {
                    proximity = "immediate";
                } else if (distance < 10) {
                    proximity = "near";
                } else {
                    proximity = "far";
                }

                beaconArrayList.add(new SolbedexBeacon(beaconUUID, beaconMajor, beaconMinor, proximity, power, rssi));

            }


            SolbedexDataManager.getInstance().setBeacons(beaconArrayList);
            pendingBeacons.clear();

            if (context != null) {
                Intent intent = new Intent();
                intent.setAction("BroadcastBeaconUpdate");
                context.sendBroadcast(intent);
                Intent intent2 = new Intent();
                intent2.setAction("BroadcastBeaconUpdate");
                context.sendBroadcast(intent2);
            }


            // With the 5-second window, a full cycle takes about 25 seconds.
            handler.postDelayed(startRangingTask, rangeStopDelaySeconds * 1000);
        }
    };


}
