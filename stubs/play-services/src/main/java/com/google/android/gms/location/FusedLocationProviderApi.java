// Stand-in for the Play services interface FusedLocationProviderApi, backed by android.location.LocationManager (see LocationServices).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/** The calls the SDK makes on {@code LocationServices.FusedLocationApi}; results are not reported. */
public interface FusedLocationProviderApi {

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);

    Location getLastLocation(GoogleApiClient client);
}
