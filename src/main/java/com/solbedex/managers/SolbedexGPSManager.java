/*
 * Each broadcast it receives starts one round of location fixes. onReceive reads the dev-mode and
 * GPS-priority settings and builds a Play services client; once connected, startLocationUpdate
 * requests up to four updates one second apart and arms a ten-second timer. Fixes collect in
 * mLocationArray, and either the fourth fix or the timer calls processLocations. processLocations
 * tears the client down, sorts the fixes by accuracy and passes the best to updateLocation, or
 * starts a new round if none arrived. updateLocation stores the first fix ever as the initial
 * location and later fixes as the current location with a computed speed, announcing each with a
 * broadcast.
 */
package com.solbedex.managers;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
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

/**
 * Receiver that, on each broadcast, collects up to four fixes and publishes the most accurate one
 * through SolbedexDataManager plus a broadcast.
 */
public class SolbedexGPSManager extends BroadcastReceiver {

    private final String TAG = "SolbedexGPSMgr";

    /**
     * The intents carry no extras, so receivers of these actions read the location from
     * SolbedexDataManager.
     */
    public static final String NEW_INIT_LOCATION = "BroadcastInitLocation";
    public static final String NEW_CURRENT_LOCATION = "BroadcastCurrentLocation";

    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int UPDATE_INTERVAL_IN_SECONDS = 1;
    /**
     * 1000 × 1 = 1000 ms between requested updates.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    private static final int FASTEST_INTERVAL_IN_SECONDS = 0;
    /**
     * 1000 × 0 = 0 ms, so updates are accepted as fast as the provider delivers them.
     */
    private static final long FASTEST_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    /**
     * Passed to setNumUpdates and also compared in the listener, so one value both caps the
     * request and triggers processing.
     */
    private static final int NUM_LOCATION_UPDATES = 4;
    private static final int EXPIRATION_TIME_IN_SECONDS = 10;
    /**
     * 1000 × 10 = 10000 ms, used both as the collection timeout and as the delay before retrying a
     * failed connection.
     */
    private static final int EXPIRATION_TIME_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * EXPIRATION_TIME_IN_SECONDS;

    /**
     * Carries both the expiry timer and connection retries, and stopLocationUpdate cancels all of
     * them at once through the null token.
     */
    Handler mExpirationHandler = new Handler();
    private GoogleApiClient mGoogleApiClient;
    private Context mCtx;
    /**
     * Set in onReceive before the client is built, and read when the request is created.
     */
    private int mPriority;
    private boolean mDevMode = false;
    /**
     * Cleared only after a best fix is published, so an empty round leaves it empty for the next
     * one.
     */
    private ArrayList<Location> mLocationArray = new ArrayList<>();

    /**
     * onConnected runs after every successful connect, including reconnects, and always restarts
     * the update request.
     */
    private GoogleApiClient.ConnectionCallbacks mConnectionCallback = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            if (mDevMode) Log.d(TAG, "GoogleApiClient connection success!");

            startLocationUpdate();
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (mDevMode) Log.d(TAG, "GoogleApiClient connection suspended! Reconnecting...");

            // Reconnects at once on suspension; a failed connection is retried after a delay.
            connectGoogleApiClient();
        }
    };

    /**
     * The retry is a handler runnable, so a stopLocationUpdate that happens first cancels it.
     */
    private GoogleApiClient.OnConnectionFailedListener mConnectionFailedCallback = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            if (mDevMode) Log.d(TAG, "GoogleApiClient connection failed! Reconnecting...");

            mExpirationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectGoogleApiClient();
                }
            }, EXPIRATION_TIME_IN_MILLISECONDS);
        }
    };

    // orders locations by accuracy radius, smallest (best) first
    private Comparator<Location> mLocationComparator = new Comparator<Location>() {
        @Override
        public int compare(Location loc1, Location loc2) {

            // Smaller radius sorts first: accuracies 5.0 and 12.5 give -1, and equal values give
            // 0.
            float accuracy1 = loc1.getAccuracy();
            float accuracy2 = loc2.getAccuracy();
            int ret = 0;

            if (accuracy1 < accuracy2) {
                ret = -1;
            } else if (accuracy1 > accuracy2) {
                ret = 1;
            }

            return ret;
        }
    };

    /**
     * The listener only appends fixes. Processing then removes it and cancels the timer, so a
     * round ends only once.
     */
    private LocationListener mLocationCallback = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            mLocationArray.add(location);

            if (mDevMode) Log.d(TAG, "Location array:");

            int numberOfLocations = mLocationArray.size();

            if (mDevMode) Log.d(TAG, mLocationArray.toString());

            if (mDevMode) Log.d(TAG, "Location received (" + numberOfLocations + "/" + NUM_LOCATION_UPDATES + ")");

            // With NUM_LOCATION_UPDATES at 4, sizes 1 to 3 keep waiting and size 4 processes.
            if (numberOfLocations >= NUM_LOCATION_UPDATES) {
                if (mDevMode) Log.d(TAG, "processLocations");

                processLocations();
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Settings are re-read on every broadcast, so a change applies from the next round.
        mDevMode = SolbedexSettingsManager.getInstance(context).getDevMode();

        if (mDevMode) Log.d(TAG, "Location update request accepted...");

        int priority = SolbedexSettingsManager.getInstance(context).getGPSPriority();

        // 0, 1 and 2 map to low, balanced and high; any other stored value, such as 5, falls back
        // to balanced.
        switch(priority) {
            case 0: // low accuracy
                mPriority = LocationRequest.PRIORITY_LOW_POWER;
                if (mDevMode) Log.d(TAG, "Set priority to PRIORITY_LOW_POWER");
                break;
            case 1: // standard accuracy
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                if (mDevMode) Log.d(TAG, "Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
                break;
            case 2: // high accuracy
                mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                if (mDevMode) Log.d(TAG, "Set priority to PRIORITY_HIGH_ACCURACY");
                break;
            default:
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                if (mDevMode) Log.d(TAG, "Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
                break;
        }

        // Stored for building the client, checking permissions and sending broadcasts, and a new
        // client is built for every broadcast.
        mCtx = context;
        buildGoogleApiClient();
    }

    /**
     * Synchronized on this receiver. It registers both connection callbacks and the location API
     * before the client is built, so the first connect already reports to them.
     */
    synchronized private void buildGoogleApiClient() {
        if (mCtx != null) {
            if (mDevMode) Log.d(TAG, "GoogleApiClient build");

            GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(mCtx);
            clientBuilder.addConnectionCallbacks(mConnectionCallback);
            clientBuilder.addOnConnectionFailedListener(mConnectionFailedCallback);
            clientBuilder.addApi(LocationServices.API);
            mGoogleApiClient = clientBuilder.build();

            connectGoogleApiClient();

        } else if (mDevMode) {
            Log.d(TAG, "GoogleApiClient build error: Context is null");
        }
    }

    /**
     * If already connected, goes straight to requesting updates; a still-connecting client
     * requests them from onConnected.
     */
    private void connectGoogleApiClient() {
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();

            } else if (mGoogleApiClient.isConnected()) {
                startLocationUpdate();
            }

        } else if (mDevMode) {
            Log.d(TAG, "GoogleApiClient connection error: GoogleApiClient is null");
        }
    }

    /**
     * Dereferences the client without a null check, so it must only be reached while a client
     * exists, as it is from onConnected and connectGoogleApiClient.
     */
    private void startLocationUpdate() {
        if (mDevMode) Log.d(TAG, "Starting location update...");

        if (mGoogleApiClient.isConnected()) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(mPriority);
            locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            locationRequest.setFastestInterval(FASTEST_INTERVAL_IN_MILLISECONDS);
            locationRequest.setNumUpdates(NUM_LOCATION_UPDATES);

            // Needs either fine or coarse permission; without both, releases the client and returns
            // with no timer set, so nothing is processed.
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                if (mDevMode) Log.d(TAG, "Failed! Permission not granted");

                // Permission can only be requested with an Activity context, and only coarse
                // location is asked for. From a receiver's context this step is skipped and the
                // round simply ends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mCtx instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) mCtx, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
                stopLocationUpdate();
                return;
            }

            // Removing the listener first keeps it from being registered twice when a reconnect
            // runs this method again on the same client.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationCallback);

            // The last known location is only logged and never joins the collected fixes.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mDevMode && mLastLocation != null) Log.d(TAG, "Lat " + mLastLocation.getLatitude());
            if (mDevMode && mLastLocation != null) Log.d(TAG, "Long " + mLastLocation.getLongitude());

            // If fewer than four fixes arrive within 10 s, whatever has arrived is processed: two
            // fixes give the better of the two, and none starts a new round.
            mExpirationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDevMode) Log.d(TAG, "Location update time has expired.");

                    processLocations();
                }
            }, EXPIRATION_TIME_IN_MILLISECONDS);

        } else {
            if (mDevMode) Log.d(TAG, "Failed! GoogleApiClient is not connected. Reconnecting...");

            connectGoogleApiClient();
        }
    }

    /**
     * Cancels every pending handler runnable, both timer and retry, then drops the client. A later
     * connectGoogleApiClient therefore only logs until buildGoogleApiClient runs again.
     */
    private void stopLocationUpdate() {
        if (mDevMode) Log.d(TAG, "Stopping location update...");

        mExpirationHandler.removeCallbacksAndMessages(null);

        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);
                mGoogleApiClient.disconnect();

            }

            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    private void processLocations() {
        // Stopping first keeps further fixes and the timer from touching the list while it is
        // sorted and used.
        stopLocationUpdate();

        if (mLocationArray.size() > 0) {
            if (mDevMode) Log.d(TAG, "Processing locations...");

            // Collections.sort is stable, so accuracies [30, 8, 15, 8] pick the first 8 that
            // arrived.
            Collections.sort(mLocationArray, mLocationComparator);

            Location bestResult = mLocationArray.get(0);

            updateLocation(bestResult);
            mLocationArray.clear();

        } else {
            if (mDevMode) Log.d(TAG, "There are no locations available. Creating new location request...");

            // A round that got no fixes immediately builds a new client and tries again, repeating
            // until a fix arrives.
            buildGoogleApiClient();
        }
    }

    private void updateLocation(Location aCurrLocation) {
        if (mDevMode) Log.d(TAG, "Location changed. Best accuracy = " + aCurrLocation.getAccuracy());

        // The very first fix becomes the initial location, and no speed is computed for it.
        if (SolbedexDataManager.getInstance().getInitLocation() == null) {

            if (mDevMode) Log.d(TAG, "Set new initial location");

            SolbedexDataManager.getInstance().setInitLocation(aCurrLocation);

            if (mCtx != null) {
                Intent intent = new Intent();
                intent.setAction(NEW_INIT_LOCATION);
                mCtx.sendBroadcast(intent);

            } else if (mDevMode) {
                Log.d(TAG, "Can't send NEW_INIT_LOCATION intent: Context is null");
            }

        } else {
            // The speed anchor is the current location, or the initial location before any current
            // one exists.
            Location lastLocation = SolbedexDataManager.getInstance().getCurrentLocation();

            if (lastLocation == null) {
                lastLocation = SolbedexDataManager.getInstance().getInitLocation();
            }

            // The millisecond gap in seconds, fraction kept: a 2500 ms gap gives 2.5 s.
            double elapsedTime = (aCurrLocation.getTime() - lastLocation.getTime()) / 1000.0;
            // distanceTo gives metres, so the speed is in m/s: 50 m over 2.5 s gives 20 m/s.
            float calculatedSpeed = (float) (lastLocation.distanceTo(aCurrLocation) / elapsedTime);
            // A zero time gap gives infinity, or NaN when the distance is also zero, and a clock
            // running backwards gives a negative value. All of these are stored as 0.
            if (Float.isNaN(calculatedSpeed) || Float.isInfinite(calculatedSpeed) || calculatedSpeed < 0) {
                calculatedSpeed = 0;
            }

            aCurrLocation.setSpeed(calculatedSpeed);

            if (mDevMode) Log.d(TAG, "Set new current location");

            // The previous location is set to the anchor that was used for this speed.
            SolbedexDataManager.getInstance().setPreviousLocation(lastLocation);
            SolbedexDataManager.getInstance().setCurrentLocation(aCurrLocation);

            if (mCtx != null) {
                Intent intent = new Intent();
                intent.setAction(NEW_CURRENT_LOCATION);
                mCtx.sendBroadcast(intent);

            } else if (mDevMode) {
                Log.d(TAG, "Can't send NEW_CURRENT_LOCATION intent: Context is null");
            }
        }
    }

}
