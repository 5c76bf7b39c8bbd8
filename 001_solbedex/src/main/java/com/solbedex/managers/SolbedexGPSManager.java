/*
 * Gets one best location fix each time a broadcast is received. onReceive reads the GPS priority
 * preference and builds and connects a GoogleApiClient. onConnected requests up to four
 * fused-location updates, with a 10 s timeout. When four fixes arrive or the timeout fires,
 * processLocations releases the client and keeps the fix with the smallest accuracy radius.
 * updateLocation stores the first fix ever as the initial location; later fixes get a computed
 * speed and become the current location. Each stored fix is announced by its own broadcast, and a
 * batch with no fixes starts a new request.
 */
package com.solbedex.managers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SolbedexGPSManager extends BroadcastReceiver {
    private final String logTag = "SolbedexGPSMgr";

    /**
     * Broadcast actions sent after updateLocation stores a fix; receivers then read the location
     * from SolbedexDataManager.
     */
    public static final String NEW_INIT_LOCATION = "BroadcastInitLocation";
    public static final String NEW_CURRENT_LOCATION = "BroadcastCurrentLocation";

    private GoogleApiClient googleApiClient;
    private Context context;
    /**
     * Set in onReceive and read by startLocationUpdate when the request is built.
     */
    private int priority;
    private boolean debugEnabled = false;
    /**
     * Fixes collected for the current request; emptied after a non-empty batch is processed.
     */
    private ArrayList<Location> locations = new ArrayList<>();

    /**
     * Carries both the 10 s timeout and the 10 s reconnect; stopLocationUpdate cancels everything
     * on it.
     */
    Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        debugEnabled = PreferenceStore.getInstance(context).isDevMode();

        if (debugEnabled) Log.d(logTag, "Location update request accepted...");

        // Preference values 0, 1 and 2 map to low power, balanced and high accuracy; any other
        // value falls back to balanced.
        switch (PreferenceStore.getInstance(context).getGpsPriority()) {
            case 0:
                priority = LocationRequest.PRIORITY_LOW_POWER;

                if (debugEnabled) Log.d(logTag, "Set priority to PRIORITY_LOW_POWER");

                break;
            case 1:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

                if (debugEnabled) Log.d(logTag, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY");

                break;
            case 2:
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

                if (debugEnabled) Log.d(logTag, "Set priority to PRIORITY_HIGH_ACCURACY");

                break;
            default:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

                if (debugEnabled)
                    Log.d(logTag, "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY");

                break;
        }

        this.context = context;

        // onReceive returns as soon as connecting starts; the fix arrives later through the
        // callbacks.
        buildGoogleApiClient();
    }

    /**
     * Each call replaces googleApiClient with a new client and starts connecting it.
     */
    private synchronized void buildGoogleApiClient() {

        if (context != null) {
            if (debugEnabled) Log.d(logTag, "GoogleApiClient build");

            GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context);
            apiClientBuilder.addConnectionCallbacks(connectionCallbacks);
            apiClientBuilder.addOnConnectionFailedListener(connectionFailedListener);
            apiClientBuilder.addApi(LocationServices.API);

            googleApiClient = apiClientBuilder.build();

            connectGoogleApiClient();
        } else {
            if (debugEnabled)
                Log.d(logTag, "GoogleApiClient build error: Context is null");
        }
    }

    private void connectGoogleApiClient() {
        if (googleApiClient != null) {
            // If the client is already connected, updates are requested now; while it is still
            // connecting, onConnected requests them.
            if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                // Connecting is asynchronous and ends in onConnected or onConnectionFailed.
                googleApiClient.connect();
            } else if (googleApiClient.isConnected()) {
                startLocationUpdate();
            }
        } else {
            if (debugEnabled)
                Log.d(logTag, "GoogleApiClient connection error: GoogleApiClient is null");
        }
    }

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(@Nullable Bundle bundle) {

            if (debugEnabled) Log.d(logTag, "GoogleApiClient connection success!");

            startLocationUpdate();
        }

        @Override
        public void onConnectionSuspended(int i) {

            if (debugEnabled)
                Log.d(logTag, "GoogleApiClient connection suspended! Reconnecting...");

            // Tries to reconnect straight away; while the client is still connecting, onConnected
            // starts the updates.
            connectGoogleApiClient();
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

            if (debugEnabled)
                Log.d(logTag, "GoogleApiClient connection failed! Reconnecting...");

            // Reconnects after 10 s rather than at once, so a lasting failure does not loop.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectGoogleApiClient();
                }
            }, 10000);
        }
    };

    /**
     * Expects googleApiClient to be non-null; it is reached only from onConnected or
     * connectGoogleApiClient, both of which run with a client present.
     */
    private void startLocationUpdate() {

        if (debugEnabled) Log.d(logTag, "Starting location update...");

        if (googleApiClient.isConnected()) {

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(priority);
            // Asks for fixes about every 1000 ms, accepts them as fast as they come, and ends the
            // request after four, matching the count checked in onLocationChanged.
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(0);
            locationRequest.setNumUpdates(4);

            // Either fine or coarse permission is enough. Without both, the client is released and
            // processLocations never runs.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (debugEnabled) Log.d(logTag, "Failed! Permission not granted");

                stopLocationUpdate();
                return;
            }

            // Removing first prevents the listener from being registered twice when this runs
            // again on the same client.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);

            // Process whatever was collected if not all updates arrive in time
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (debugEnabled) Log.d(logTag, "Location update time has expired.");

                    processLocations();
                }
            }, 10000);
        } else {

            if (debugEnabled)
                Log.d(logTag, "Failed! GoogleApiClient is not connected. Reconnecting...");

            // Called while not connected, this starts a connect, or leaves a connect in progress
            // to reach onConnected.
            connectGoogleApiClient();
        }
    }

    private void stopLocationUpdate() {
        if (debugEnabled) Log.d(logTag, "Stopping location update...");

        // Cancels the pending timeout and any reconnect, so a batch finished by four fixes is not
        // processed a second time.
        handler.removeCallbacksAndMessages(null);

        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                googleApiClient.disconnect();
            }

            googleApiClient.disconnect();

            // Dropping the reference makes buildGoogleApiClient create a fresh client for the next
            // request.
            googleApiClient = null;
        }
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            locations.add(location);

            int amount = locations.size();

            if (debugEnabled) Log.d(logTag, "Location received (" + amount + "/4)");

            // The fourth fix ends the batch at once, without waiting for the timeout.
            if (amount >= 4) {
                processLocations();
            }
        }
    };

    private void processLocations() {
        // Releases the client and cancels the timeout before the batch is read.
        stopLocationUpdate();

        if (locations.size() > 0) {
            if (debugEnabled) Log.d(logTag, "Processing locations...");

            // After sorting, index 0 is the most accurate fix; accuracies of 25, 8 and 12 m select
            // the 8 m fix.
            Collections.sort(locations, locationComparator);

            updateLocation(locations.get(0));

            locations.clear();
        } else {
            if (debugEnabled)
                Log.d(logTag, "There are no locations available. Creating new location request...");

            // With no fixes, a new client and request are made, so this retries every 10 s until a
            // fix arrives.
            buildGoogleApiClient();
        }
    }

    // Smallest accuracy radius (best fix) first
    private Comparator<Location> locationComparator = new Comparator<Location>() {

        // Compares accuracy radii in metres; equal radii return 0, and the stable sort then keeps
        // arrival order.
        public int compare(Location location1, Location location2) {
            if (location1.getAccuracy() > location2.getAccuracy()) {
                return 1;
            } else if (location1.getAccuracy() < location2.getAccuracy()) {
                return -1;
            }

            return 0;
        }
    };

    private void updateLocation(Location location) {

        if (debugEnabled) Log.d(logTag, "Location changed. Best accuracy = " + location.getAccuracy());

        // The first fix in the process becomes the initial location; no speed is computed and the
        // current location stays unset.
        if (SolbedexDataManager.getInstance().getInitLocation() == null) {
            if (debugEnabled) Log.d(logTag, "Set new initial location");

            SolbedexDataManager.getInstance().setInitLocation(location);

            if (context != null) {
                Intent intent = new Intent();
                intent.setAction(NEW_INIT_LOCATION);
                context.sendBroadcast(intent);
            } else {
                if (debugEnabled)
                    Log.d(logTag, "Can't send NEW_INIT_LOCATION intent: Context is null");
            }
        } else {
            // Measures from the current fix when one exists; otherwise, for the second fix, from
            // the initial one.
            Location locationPrevious = SolbedexDataManager.getInstance().getCurrentLocation() != null ? SolbedexDataManager.getInstance().getCurrentLocation() : SolbedexDataManager.getInstance().getInitLocation();

            // Fractional seconds, e.g. 1500 ms becomes 1.5 s. A zero gap gives an infinite or NaN
            // speed, which is reset to 0 below.
            double checkDeltaSeconds = (location.getTime() - locationPrevious.getTime()) / 1000.0;
            // Metres over seconds gives metres per second, for example 15 m in 1.5 s gives 10 m/s.
            float speed = (float) (locationPrevious.distanceTo(location) / checkDeltaSeconds);

            // A fix stamped earlier than the previous one gives a negative speed, which is also
            // reset to 0.
            if (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0) {
                speed = 0;
            }

            // Replaces any speed the provider reported with the computed value.
            location.setSpeed(speed);

            if (debugEnabled) Log.d(logTag, "Set new current location");

            // The reference fix becomes the previous location, so readers always see the pair that
            // produced the stored speed.
            SolbedexDataManager.getInstance().setPreviousLocation(locationPrevious);
            SolbedexDataManager.getInstance().setCurrentLocation(location);

            if (context != null) {
                Intent intent = new Intent();
                intent.setAction(NEW_CURRENT_LOCATION);
                context.sendBroadcast(intent);
            } else {
                if (debugEnabled)
                    Log.d(logTag, "Can't send NEW_CURRENT_LOCATION intent: Context is null");
            }
        }
    }
}
