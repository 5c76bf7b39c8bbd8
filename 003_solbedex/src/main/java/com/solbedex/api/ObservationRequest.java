/*
 * Request body for SolbedexApi.sendObservation. It bundles GPS coordinates, observed beacons as
 * Beacon2 objects, a string map and the install id, all final and set once by the constructor.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public final class ObservationRequest {
    @SerializedName("gps")
    final GpsCoordinates gps;

    @SerializedName("beacons")
    final Beacon2[] beacons;

    @SerializedName("data")
    final Map<String, String> data;

    @SerializedName("install")
    final long install;

    public ObservationRequest(final GpsCoordinates coordinates, final Beacon2[] beacons, final Map<String, String> data, long install) {
        this.gps = coordinates;
        this.beacons = beacons;
        this.data = data;
        this.install = install;
    }
}
