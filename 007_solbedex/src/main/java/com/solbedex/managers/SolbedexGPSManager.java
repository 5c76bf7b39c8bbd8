/*
 * Takes a single best GPS fix each time its broadcast is received and publishes it through
 * SolbedexDataManager. onReceive chooses a priority from preferences and builds a GoogleApiClient.
 * Once connected, up to four updates are requested one second apart. The listener collects them in
 * a shared list, and processing starts on the fourth fix or after a 10-second timeout, whichever
 * comes first. processLocations stops the updates, keeps the most accurate fix and hands it to
 * updateLocation, which stores it and broadcasts an intent. If no fix arrived, it builds a new
 * client and the cycle starts again.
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

    private GoogleApiClient apiClient;
    private Context context;
    /**
     * Set in onReceive and read in startLocationUpdate, so onReceive must run before a request is
     * built.
     */
    private int locationPriority;
    private final String logTag = "SolbedexGPSMgr";
    private boolean debug = false;

    /**
     * Holds both the reconnect retry and the collection timeout. stopLocationUpdate removes all of
     * them at once.
     */
    Handler handler = new Handler();

    public static final String NEW_INIT_LOCATION = "BroadcastInitLocation";
    public static final String NEW_CURRENT_LOCATION = "BroadcastCurrentLocation";

    /**
     * Fixes gathered during one request. The list is emptied after the best fix is chosen.
     */
    private ArrayList<Location> locations = new ArrayList<>();

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            startLocationUpdate();
        }

        // A suspended connection is retried at once, a failed one after 10 seconds.
        // connectGoogleApiClient skips the call if a connection is already in progress or open.
        @Override
        public void onConnectionSuspended(int i) {
            connectGoogleApiClient();
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    connectGoogleApiClient();
                }
            }, 10000L);
        }
    };

    /**
     * Sorts by accuracy radius, smallest first, so a 5 m fix comes before a 20 m fix.
     */
    private Comparator<Location> accuracyComparator = new Comparator<Location>() {
        @Override
        public int compare(Location location1, Location location2) {
            if (location1.getAccuracy() < location2.getAccuracy()) {
                return -1;
            } else if (location1.getAccuracy() > location2.getAccuracy()) {
                return 1;
            }
            return 0;
        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locations.add(location);

            int locationCount = locations.size();

            // Four matches setNumUpdates(4). Reaching it processes the fixes straight away instead
            // of waiting for the timeout.
            if (locationCount >= 4) {
                processLocations();
                }
        }
    };


    @Override
    public void onReceive(Context context, Intent intent) {
        debug = SolbedexPreferences.getInstance(context).isDevMode();
        if (debug) Log.i(logTag, "Location update request accepted...");
        // 0 means low power, 1 balanced and 2 high accuracy. Any other value falls back to
        // balanced.
        int priority = SolbedexPreferences.getInstance(context).getGpsPriority();
        switch (priority) {
            case 0:
                locationPriority = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 1:
                locationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 2:
                locationPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            default:
                locationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
        }

        // Stored before building the client, because buildGoogleApiClient does nothing while
        // context is null.
        this.context = context;
        buildGoogleApiClient();
    }

    private synchronized void buildGoogleApiClient() {
        if (context != null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addConnectionCallbacks(connectionCallbacks);
            builder.addOnConnectionFailedListener(connectionFailedListener);
            builder.addApi(LocationServices.API);
            apiClient = builder.build();
            connectGoogleApiClient();
        } else {
            if (debug) Log.i(logTag, "GoogleApiClient build error: Context is null");
        }
    }

    private void connectGoogleApiClient() {
        if (apiClient != null) {
            if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                apiClient.connect();
            }
        } else {
            if (debug) Log.i(logTag, "GoogleApiClient connection error: GoogleApiClient is null");
        }
    }

    private void startLocationUpdate() {
        if (debug) Log.i(logTag, "Starting location update...");
        if (apiClient.isConnected()) {
            LocationRequest request = new LocationRequest();
            request.setPriority(locationPriority);
            // A fastest interval of 0 accepts fixes as soon as the provider has them. The
            // four-update cap ends the request by itself.
            request.setInterval(1000);
            request.setFastestInterval(0);
            request.setNumUpdates(4);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Removing the listener first keeps it from being registered twice when the client
                // reconnects.
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, locationListener);
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

                // gives up waiting for further updates after 10 seconds
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (debug) Log.i(logTag, "Location update time has expired.");
                        // With fewer than four fixes, whatever arrived is used. With none,
                        // processLocations starts a new cycle.
                        processLocations();
                    }
                }, 10000L);


            } else {
                if (debug) Log.i(logTag, "Failed! Permission not granted");
                // A missing permission stops the cycle with no retry.
                stopLocationUpdate();
            }

        } else {
            if (debug)
                Log.i(logTag, "Failed! GoogleApiClient is not connected. Reconnecting...");
            connectGoogleApiClient();
        }
    }

    private void stopLocationUpdate() {
        if (debug) Log.i(logTag, "Stopping location update...");
        // This also cancels the pending timeout, so a cycle finished by its fourth fix is not
        // processed a second time when the timer fires.
        handler.removeCallbacksAndMessages(null);

        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
                apiClient.disconnect();
            }

            apiClient.disconnect();
            // Setting the client to null makes connectGoogleApiClient do nothing until
            // buildGoogleApiClient creates a new client.
            apiClient = null;
        }
    }

    private void processLocations() {
        // Updates and the timeout are stopped before the list is read, so nothing more is added
        // while the best fix is chosen.
        stopLocationUpdate();
        if (locations.size() > 0) {
            if (debug) Log.i(logTag, "Processing locations...");

            // After sorting, index 0 holds the smallest accuracy radius. For example, fixes at 12,
            // 4 and 30 m give the 4 m fix.
            Collections.sort(locations, accuracyComparator);
            updateLocation(locations.get(0));
            locations.clear();


        } else {
            if (debug)
                Log.i(logTag, "There are no locations available. Creating new location request...");
            // No fix arrived, so a new client is built and the whole request runs again.
            buildGoogleApiClient();
        }
    }

    private void updateLocation(Location location) {
        // The first fix ever becomes the initial location and gets no speed.
        if (SolbedexDataManager.getInstance().getInitLocation() == null) {
            if (debug) Log.i(logTag, "Setting new initial location...");
            SolbedexDataManager.getInstance().setInitLocation(location);
            if (context != null) {
                Intent intent = new Intent();
                intent.setAction(NEW_INIT_LOCATION);
                context.sendBroadcast(intent);
            }
        } else {
            Location previousLocation = SolbedexDataManager.getInstance().getCurrentLocation();
            // Until a current location exists, speed is measured from the initial location.
            if (previousLocation == null)
                previousLocation = SolbedexDataManager.getInstance().getInitLocation();

            float speed;

            // Elapsed time in seconds with its fraction: 1999 ms counts as 1.999 s. For example,
            // 100 m over 20 s gives 5 m/s.
            double timeElapsed = (location.getTime() - previousLocation.getTime()) / 1000.0;
            double distance = previousLocation.distanceTo(location);
            // Fixes with the same time divide by zero and give Infinity or NaN instead of
            // throwing.
            speed = (float) (distance / timeElapsed);

            // A fix timed earlier than the previous one gives a negative time and so a negative
            // speed, which is also reset to 0.
            if (Float.isNaN(speed) || Float.isInfinite(speed) || speed<0) {
                speed = 0.0f;
            }
            location.setSpeed(speed);

            if (debug) Log.i(logTag, "Setting new current location...");

            // The location being replaced is kept as the previous one for consumers.
            SolbedexDataManager.getInstance().setPreviousLocation(previousLocation);
            SolbedexDataManager.getInstance().setCurrentLocation(location);
            if (context != null) {
                Intent intent = new Intent();
                intent.setAction(NEW_CURRENT_LOCATION);
                context.sendBroadcast(intent);
            } else {
                if (debug)
                    Log.i(logTag, "Can't send NEW_CURRENT_LOCATION intent: Context is null");
            }
        }

    }

}
