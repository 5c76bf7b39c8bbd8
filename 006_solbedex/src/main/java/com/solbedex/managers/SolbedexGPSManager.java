/*
 * A broadcast receiver that fetches one location fix from the fused location provider each time it
 * receives an intent. onReceive maps the stored GPS priority to a LocationRequest priority, builds
 * a GoogleApiClient and connects it. onConnected requests a single update if a location permission
 * is granted; suspension or failure leads to a reconnect. The listener stores the first fix as the
 * initial location and later fixes as the current one with a computed speed, broadcasts the
 * matching action, then removes updates and drops the client. The priority, context and apiClient
 * fields carry state between these callbacks.
 */
package com.solbedex.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class SolbedexGPSManager extends BroadcastReceiver {

    private final String tag = "SolbedexGPSMgr";
    /**
     * Action broadcast once, when the first fix is stored as the initial location.
     */
    public static final String NEW_INIT_LOCATION = "BroadcastInitLocation";
    /**
     * Action broadcast for every later fix, after previous and current locations are stored.
     */
    public static final String NEW_CURRENT_LOCATION = "BroadcastCurrentLocation";

    // Managers
    private GoogleApiClient apiClient;
    /**
     * Bound to the main looper, so delayed reconnects run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // Objects
    private Context context;

    // Settings
    private int priority;
    private final int reconnectDelay = 10000; // 10 sec before reconnecting after a failure

    // Flags
    private boolean debugEnabled = false;

    @Override
    public void onReceive(Context _context, Intent _intent) {
        debugEnabled = SolbedexPreferences.getInstance(_context).isDevMode();
        if (debugEnabled) {
            Log.d(tag, "Location update request accepted...");
        }
        // Stored 0, 1 and 2 map to low power, balanced and high accuracy. Any other value falls
        // back to balanced, and an unset preference reads as 1, which is also balanced.
        switch(SolbedexPreferences.getInstance(_context).getGpsPriority()) {
            case 0:
                priority = LocationRequest.PRIORITY_LOW_POWER;
                if (debugEnabled) {
                    Log.d(tag, "Set priority to PRIORITY_LOW_POWER");
                }
                break;
            case 1:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                if (debugEnabled) {
                    Log.d(tag, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
                }
                break;
            case 2:
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                if (debugEnabled) {
                    Log.d(tag, "Set priority to PRIORITY_HIGH_ACCURACY");
                }
                break;
            default:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                if (debugEnabled) {
                    Log.d(tag, "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
                }
                break;
        }
        // The context must be stored before buildClient, which checks it.
        context = _context;
        // Each received intent builds a fresh client and overwrites any earlier reference in
        // apiClient.
        buildClient();
        connectClient();
    }

    /**
     * Synchronized on this receiver instance, so concurrent builds on it do not interleave.
     */
    synchronized private void buildClient() {
        if (context != null) {
            if (debugEnabled) {
                Log.d(tag, "GoogleApiClient build");
            }
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .addApi(LocationServices.API)
                    .build();
        } else {
            if (debugEnabled) {
                Log.d(tag, "GoogleApiClient build error: Context is null");
            }
        }
    }

    private void connectClient() {
        if (apiClient != null) {
            apiClient.connect();
        } else {
            if (debugEnabled) {
                Log.d(tag, "GoogleApiClient connection error: GoogleApiClient is null");
            }
        }
    }

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            if (debugEnabled) {
                Log.d(tag, "GoogleApiClient connection success!");
            }
            if (debugEnabled) {
                Log.d(tag, "Starting location update...");
            }
            // This is checked again before requesting, because apiClient may have been replaced or
            // disconnected since the connect call.
            if (apiClient.isConnected()) {
                LocationRequest request = new LocationRequest();
                request.setPriority(priority);
                request.setInterval(1000); // GPS moment update: 1 sec
                request.setFastestInterval(0); // GPS moment update: no interval
                request.setNumUpdates(1); // Single update only
                // Request the update only if a location permission is granted, else disconnect
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // With numUpdates set to 1, the listener below is called once and then removes
                    // the request itself.
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, locationListener);
                } else {
                    // Without either permission the client only disconnects. No location is stored
                    // or broadcast, and apiClient keeps its reference.
                    apiClient.disconnect();
                }
            } else {
                if (debugEnabled) {
                    Log.d(tag, "Failed! GoogleApiClient is not connected. Reconnecting...");
                }
                // Reconnects at once, as on suspension; on failure it reconnects after
                // reconnectDelay.
                connectClient();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (debugEnabled) {
                Log.d(tag, "GoogleApiClient connection suspended! Reconnecting...");
            }
            // The reconnect is immediate, unlike the delayed retry after a failed connection.
            connectClient();
        }

    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            if (debugEnabled) {
                Log.d(tag, "GoogleApiClient connection failed! Reconnecting...");
            }
            // The retry is not cancelled later. When it runs, connectClient uses whatever
            // apiClient holds then, and only logs if the listener has already set it to null.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectClient();
                }
            }, reconnectDelay);
        }

    };

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (debugEnabled) {
                Log.d(tag, "Location changed");
            }
            // The first fix ever stored becomes the initial location and is not overwritten by
            // later fixes.
            if (SolbedexDataManager.getInstance().getInitLocation() == null) {
                if (debugEnabled) {
                    Log.d(tag, "Set new initial location");
                }
                SolbedexDataManager.getInstance().setInitLocation(location);

                if (context != null) {
                    Intent intent = new Intent();
                    intent.setAction(NEW_INIT_LOCATION);
                    context.sendBroadcast(intent);
                } else {
                    if (debugEnabled) {
                        Log.d(tag, "Can't send NEW_INIT_LOCATION intent: Context is null");
                    }
                }
            } else {
                // The reference point is the last current fix, or the initial fix if no current
                // fix exists yet.
                Location oldLocation = SolbedexDataManager.getInstance().getCurrentLocation();
                if (oldLocation == null) {
                    oldLocation = SolbedexDataManager.getInstance().getInitLocation();
                }
                // Calculating speed with current time
                double time = (location.getTime() - oldLocation.getTime()) / 1000.0;
                // Example: fixes 5000 ms apart and 50 m apart give time 5.0 s and speed 10 m/s.
                float speed = (float) (oldLocation.distanceTo(location) / time);
                // Equal timestamps make time 0, giving Infinity or NaN. An older new fix gives a
                // negative speed. All of these are stored as 0.
                if (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0) {
                    speed = 0;
                }
                // This overwrites any speed the provider set on the fix with the computed value.
                location.setSpeed(speed);
                if (debugEnabled) {
                    Log.d(tag, "Set new current location");
                }
                // The previous location is saved before the current one is overwritten, so both
                // reflect the same step.
                SolbedexDataManager.getInstance().setPreviousLocation(oldLocation);
                SolbedexDataManager.getInstance().setCurrentLocation(location);

                if (context != null) {
                    Intent intent = new Intent();
                    intent.setAction(NEW_CURRENT_LOCATION);
                    context.sendBroadcast(intent);
                } else {
                    if (debugEnabled) {
                        Log.d(tag, "Can't send NEW_CURRENT_LOCATION intent: Context is null");
                    }
                }
            }
            // Stop GPS update
            if (debugEnabled) {
                Log.d(tag, "Stopping location update...");
            }
            // Cleanup runs after either branch. Setting apiClient to null makes a later delayed
            // reconnect only log.
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
                    apiClient.disconnect();
                }
                apiClient = null;
            }
        }

    };

}
