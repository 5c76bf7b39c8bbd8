/*
 * A receiver that takes one location sample each time it gets a broadcast. onReceive reads dev
 * mode and GPS priority from SolbedexSettingsManager, then builds and connects a GoogleApiClient.
 * Once connected, it requests up to four fixes about a second apart and starts a ten-second timer.
 * Whichever comes first, the fourth fix or the timer, calls processLocations, which releases the
 * client and passes the most accurate fix to updateLocation. updateLocation stores that fix in
 * SolbedexDataManager as the initial or current location and broadcasts the change. When the timer
 * ends with no fixes, a new client is built and the cycle repeats.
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Gathers a short burst of fixes each time it is triggered, reduces them to one location, and
 * stores it in SolbedexDataManager.
 */
public class SolbedexGPSManager extends  BroadcastReceiver{
    private final String TAG = "SolbedexGPSMgr";

    public static final String NEW_INIT_LOCATION = "BroadcastInitLocation";
    public static final String NEW_CURRENT_LOCATION = "BroadcastCurrentLocation";

    /**
     * These work out to a 1000 ms interval, a 0 ms fastest interval (fixes from other requests are
     * accepted immediately), and a 10000 ms limit used both as the sampling timeout and as the
     * reconnect delay.
     */
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int UPDATE_INTERVAL_IN_SECONDS = 1;
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    private static final int FASTEST_INTERVAL_IN_SECONDS = 0;
    private static final long FASTEST_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    private static final int NUM_LOCATION_UPDATES = 4;
    private static final int EXPIRATION_TIME_IN_SECONDS = 10;
    private static final int EXPIRATION_TIME_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * EXPIRATION_TIME_IN_SECONDS;
    protected FusedLocationProviderClient mFusedLocationClient;
    /**
     * Created when the receiver is constructed, so it is bound to that thread's looper. It holds
     * both the sampling timeout and the delayed reconnect, and stopLocationUpdate clears both
     * together.
     */
    Handler mExpirationHandler = new Handler();
    private Context mCtx;
    private GoogleApiClient mGoogleApiClient;
    private int mPriority;
    private boolean mDevMode = false;
    /**
     * Collects the fixes of the current burst; it is emptied only after a best fix has been
     * chosen.
     */
    private ArrayList<Location> mLocationArray = new ArrayList<>();

    /**
     * onConnected begins sampling; onConnectionSuspended reconnects immediately.
     */
    private GoogleApiClient.ConnectionCallbacks mConnectionCallback = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            if (mDevMode) {
                Log.d(TAG,"GoogleApiClient connection success!");
            }
            startLocationUpdate();
        }

        @Override
        public void onConnectionSuspended(int i) {
            if (mDevMode) {
                Log.d(TAG,"GoogleApiClient connection suspended! Reconnecting...");
            }
            // Reconnects at once on suspension; a failed connection is retried after a delay.
            connectGoogleApiClient();
        }
    };

    /**
     * Retries after 10000 ms on the shared handler, so a stopLocationUpdate in the meantime
     * cancels the retry.
     */
    private GoogleApiClient.OnConnectionFailedListener mConnectionFailedCallback = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            if (mDevMode) {
                Log.d(TAG,"GoogleApiClient connection failed! Reconnecting...");
            }
            mExpirationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectGoogleApiClient();
                }
            },EXPIRATION_TIME_IN_MILLISECONDS);
        }
    };

    /**
     * Orders fixes by accuracy radius. Equal radii compare as 0, and Collections.sort is stable,
     * so the earlier fix wins a tie. For example, radii [12, 5, 5, 30] sort to [5, 5, 12, 30], and
     * the first 5 is kept.
     */
    private Comparator<Location> mLocationComparator = new Comparator<Location>(){
        @Override
        public int compare(Location loc1,Location loc2) {
            return (loc1.getAccuracy() < loc2.getAccuracy() ? -1 : (loc1.getAccuracy() > loc2.getAccuracy() ? 1 : 0));
        }
    };

    /**
     * Four fixes end the burst early. setNumUpdates(4) also stops the provider after four, so the
     * timer handles any burst that falls short.
     */
    private LocationListener mLocationCallback = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLocationArray.add(location);
            int i = mLocationArray.size();
            if (mDevMode) {
                Log.d(TAG,"Location received (" + i + "/" + NUM_LOCATION_UPDATES + ")");
            }
            if (i >= NUM_LOCATION_UPDATES) {
                processLocations(); //process locations batch when last update received
            }
        }
    };

    /**
     * dev mode and priority are read again on every broadcast, so changed settings take effect at
     * the next sample. The context is kept for permission checks and outgoing broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mDevMode = SolbedexSettingsManager.getInstance(context).getDevMode();
        if (mDevMode) {
            Log.d(TAG,"Location update request accepted...");
        }
        int priority = SolbedexSettingsManager.getInstance(context).getGPSPriority();
        // Stored settings 0, 1 and 2 map to low power, balanced and high accuracy. Any other value
        // falls back to balanced.
        switch (priority) {
            case 0: {
                mPriority = LocationRequest.PRIORITY_LOW_POWER;
                if (mDevMode) {
                    Log.d(TAG,"Set priority to PRIORITY_LOW_POWER");
                }
                break;
            }
            case 1: {
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                if (mDevMode) {
                    Log.d(TAG,"Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
                }
                break;
            }
            case 2: {
                mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                if (mDevMode) {
                    Log.d(TAG,"Set priority to PRIORITY_HIGH_ACCURACY");
                }
                break;
            }
            default: {
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                if (mDevMode) {
                    Log.d(TAG,"Wrong param. Set priority to PRIORITY_BALANCED_POWER_ACCURACY");
                }
                break;
            }
        }
        mCtx = context;
        buildGoogleApiClient();
    }

    /**
     * Each call replaces mGoogleApiClient with a new client that has the same callbacks, then
     * connects it.
     */
    synchronized private void buildGoogleApiClient() {
        if (mCtx != null) {
            if (mDevMode) {
                Log.d(TAG,"GoogleApiClient build");
            }
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mCtx);
            builder.addConnectionCallbacks(mConnectionCallback);
            builder.addOnConnectionFailedListener(mConnectionFailedCallback);
            builder.addApi(LocationServices.API);
            mGoogleApiClient = builder.build();
            connectGoogleApiClient();
        } else {
            if (mDevMode) {
                Log.d(TAG,"GoogleApiClient build error: Context is null");
            }
        }
    }

    /**
     * A null client (after stopLocationUpdate) is only logged, so a pending suspend or
     * failed-connection callback cannot start a new burst by itself.
     */
    private void connectGoogleApiClient() {
        if (mGoogleApiClient != null) {
            // If the client is already connected, updates are started directly; a client that is
            // still connecting starts them from onConnected.
            if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            } else if (mGoogleApiClient.isConnected()) {
                startLocationUpdate();
            }
        } else {
            if (mDevMode) {
                Log.d(TAG,"GoogleApiClient connection error: GoogleApiClient is null");
            }
        }
    }

    /**
     * Reached from onConnected or from connectGoogleApiClient on an already connected client; when
     * the client is not connected, it goes back through connectGoogleApiClient.
     */
    private void startLocationUpdate() {
        if (mDevMode) {
            Log.d(TAG,"Starting location update...");
        }
        if (mGoogleApiClient.isConnected()) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(mPriority);
            locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            locationRequest.setFastestInterval(FASTEST_INTERVAL_IN_MILLISECONDS);
            locationRequest.setNumUpdates(NUM_LOCATION_UPDATES);
            // Either fine or coarse permission is enough. Without both, the request is silently
            // skipped, no timer is armed and the client is released.
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
                if(mDevMode){
                    Log.d(TAG,"Failed! Permission not granted!");
                }
                stopLocationUpdate();
                return;
            }
            // Removing the listener first keeps it from being registered twice when this runs
            // again on a client that is already connected.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,mLocationCallback);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,locationRequest,mLocationCallback);
            // The ten-second timeout also runs when fewer than four fixes arrive. processLocations
            // then either uses what was collected or starts over.
            mExpirationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mDevMode) {
                        Log.d(TAG,"Location update time has expired.");
                    }
                    processLocations();
                }
            },EXPIRATION_TIME_IN_MILLISECONDS);
        } else {
            if(mDevMode){
                Log.d(TAG,"Failed! GoogleApiClient is not connected. Reconnecting...");
            }
            connectGoogleApiClient();
        }
    }

    /**
     * Clears every pending handler task, unregisters the listener, disconnects, and drops the
     * client. Afterwards any reconnect attempt is a logged no-op until buildGoogleApiClient runs
     * again.
     */
    private void stopLocationUpdate() {
        if(mDevMode) {
            Log.d(TAG,"Stopping location update...");
        }
        mExpirationHandler.removeCallbacksAndMessages(null);
        if(mGoogleApiClient!=null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    /**
     * Stopping first means the timer cannot run this method a second time after the fourth fix has
     * already ended the burst.
     */
    private void processLocations() {
        stopLocationUpdate();
        if (mLocationArray.size() > 0) {
            if(mDevMode) {
                Log.d(TAG,"Processing locations...");
            }
            // Sorted by accuracy radius from smallest to largest, so the first element is the most
            // accurate fix.
            Collections.sort(mLocationArray,mLocationComparator);
            updateLocation(mLocationArray.get(0));
            // Clearing after the update means the next broadcast starts with an empty batch.
            mLocationArray.clear();
        } else {
            if(mDevMode) {
                Log.d(TAG,"There are no locations available. Creating new location request...");
            }
            // An empty batch means the timeout passed with no fix, so a fresh client is built.
            // This repeats every ten seconds or so until a fix arrives.
            buildGoogleApiClient();
        }
    }

    /**
     * The first fix ever stored becomes the initial location, with no speed set. Each later fix
     * becomes the current location, with a speed worked out against the last stored fix.
     */
    private void updateLocation(final Location location) {
        if(mDevMode) {
            Log.d(TAG,"Location changed. Best accuracy = " + location.getAccuracy());
        }
        if (SolbedexDataManager.getInstance().getInitLocation()==null) {
            if(mDevMode) {
                Log.d(TAG,"Set new initial location");
            }
            SolbedexDataManager.getInstance().setInitLocation(location);
            if (mCtx!=null) {
                Intent intent = new Intent();
                intent.setAction(SolbedexGPSManager.NEW_INIT_LOCATION);
                mCtx.sendBroadcast(intent);
            } else {
                if(mDevMode) {
                    Log.d(TAG,"Can't send NEW_INIT_LOCATION intent: Context is null");
                }
            }
        } else {
            // Before any current location exists, the second fix is measured against the initial
            // one.
            Location previousLocation = SolbedexDataManager.getInstance().getCurrentLocation();
            if(previousLocation==null){
                previousLocation = SolbedexDataManager.getInstance().getInitLocation();
            }
            // The difference in ms divided by 1000.0 gives seconds with the fraction kept. For
            // example, 5400 ms becomes 5.4, so 50 m gives a speed of about 9.26.
            double elapsedSeconds = (location.getTime()-previousLocation.getTime())/1000.0;
            float distance = previousLocation.distanceTo(location);
            float speed = (float) (distance/elapsedSeconds);
            // Zero elapsed time gives Infinity or NaN, and out-of-order fixes give a negative
            // value. All of these are stored as 0.
            if (Float.isNaN(speed)
                    || Float.isInfinite(speed)
                    || speed<0.0f) {
                speed = 0.0f;
            }
            // This overwrites any speed the provider reported on this Location object with the
            // derived value.
            location.setSpeed(speed);
            if(mDevMode) {
                Log.d(TAG,"Set new current location");
            }
            // The fix being replaced is saved as the previous location before the new one becomes
            // current, so both are stored before NEW_CURRENT_LOCATION is broadcast.
            SolbedexDataManager.getInstance().setPreviousLocation(previousLocation);
            SolbedexDataManager.getInstance().setCurrentLocation(location);
            if (mCtx!=null) {
                Intent intent = new Intent();
                intent.setAction(SolbedexGPSManager.NEW_CURRENT_LOCATION);
                mCtx.sendBroadcast(intent);
            } else {
                if(mDevMode) {
                    Log.d(TAG,"Can't send NEW_CURRENT_LOCATION intent: Context is null");
                }
            }
        }
    }
}
