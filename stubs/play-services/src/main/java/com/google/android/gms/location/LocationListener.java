// Stand-in for the Play services interface LocationListener, backed by android.location.Location fixes.
package com.google.android.gms.location;

import android.location.Location;

/** Receives the fixes asked for with {@link FusedLocationProviderApi#requestLocationUpdates}. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
