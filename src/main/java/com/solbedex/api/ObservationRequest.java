/*
 * Body for SolbedexApi.sendObservation, combining one gps position, any beacon readings, a string
 * map and the install id, all fixed at construction.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public final class ObservationRequest {

    public ObservationRequest(Coordinates gps, BeaconData[] beacons, Map<String, String> data, long install) {
        this.gps = gps;
        this.beacons = beacons;
        this.data = data;
        this.install = install;
    }

    @SerializedName("gps")
    final Coordinates gps;

    @SerializedName("beacons")
    final BeaconData[] beacons;

    @SerializedName("data")
    final Map<String, String> data;

    @SerializedName("install")
    final long install;
}
