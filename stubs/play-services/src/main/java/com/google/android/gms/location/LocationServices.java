// Stand-in for the Play services class LocationServices, backed by android.location.LocationManager's FUSED_PROVIDER (API 31+).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Entry point of the location API. {@link #FusedLocationApi} hands each request to the platform
 * LocationManager of the client's Context, on {@link LocationManager#FUSED_PROVIDER}, and
 * delivers fixes on the main looper.
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocationApi();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static int qualityFor(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return android.location.LocationRequest.QUALITY_HIGH_ACCURACY;
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                return android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
            default:
                return android.location.LocationRequest.QUALITY_LOW_POWER;
        }
    }

    private static final class PlatformFusedLocationApi implements FusedLocationProviderApi {

        /** Each caller's listener and the platform listener registered for it. */
        private final Map<LocationListener, CountingListener> registered = new HashMap<>();

        private final Executor mainThread = new Executor() {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           LocationListener listener) {
            // A second request for the same listener replaces the first.
            removeLocationUpdates(client, listener);

            long interval = request.getInterval();
            android.location.LocationRequest platformRequest =
                    new android.location.LocationRequest.Builder(interval)
                            .setQuality(qualityFor(request.getPriority()))
                            .setMinUpdateIntervalMillis(Math.min(request.getFastestInterval(), interval))
                            .build();

            LocationManager manager = locationManager(client);
            CountingListener wrapper = new CountingListener(manager, listener, request.getNumUpdates());
            synchronized (registered) {
                registered.put(listener, wrapper);
            }
            manager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, platformRequest, mainThread, wrapper);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            CountingListener wrapper;
            synchronized (registered) {
                wrapper = registered.remove(listener);
            }
            if (wrapper != null) {
                wrapper.stop();
            }
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return locationManager(client).getLastKnownLocation(LocationManager.FUSED_PROVIDER);
        }

        /** Passes fixes on to the caller's listener and unregisters itself after the last one. */
        private final class CountingListener implements android.location.LocationListener {
            private final LocationManager manager;
            private final LocationListener target;
            private final int numUpdates;
            private int delivered;
            private volatile boolean stopped;

            CountingListener(LocationManager manager, LocationListener target, int numUpdates) {
                this.manager = manager;
                this.target = target;
                this.numUpdates = numUpdates;
            }

            @Override
            public void onLocationChanged(Location location) {
                if (stopped) {
                    // A fix already posted to the main looper before removal: drop it.
                    return;
                }
                delivered++;
                if (delivered >= numUpdates) {
                    // Unregister before delivering, so a listener that requests again from its
                    // callback keeps its new registration.
                    synchronized (registered) {
                        if (registered.get(target) == this) {
                            registered.remove(target);
                        }
                    }
                    stop();
                }
                target.onLocationChanged(location);
            }

            void stop() {
                stopped = true;
                manager.removeUpdates(this);
            }
        }
    }
}
