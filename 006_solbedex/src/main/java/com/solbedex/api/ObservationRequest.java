package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Body of sendObservation: one GPS point, the beacons seen, a string map and the install id, each
 * under its JSON key.
 */
public final class ObservationRequest {

    @SerializedName("gps")
    final LocationPoint gps;

    @SerializedName("beacons")
    final Beacon2[] beacons;

    @SerializedName("data")
    final Map<String, String> data;

    @SerializedName("install")
    final long install;

    /**
     * The array and map are kept by reference, not copied, so later changes by the caller show in
     * this body.
     */
    public ObservationRequest(LocationPoint gps, Beacon2[] beacons, Map<String, String> data, long install) {
        this.gps = gps;
        this.beacons = beacons;
        this.data = data;
        this.install = install;
    }
}
