/*
 * POST body for sendObservation. It combines a GPSData reading, the BeaconData array, a string map
 * and the install id, serialized under gps, beacons, data and install.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ObservationRequest {
    @SerializedName("gps") final GPSData gps;
    @SerializedName("beacons") final BeaconData[] beacons;
    @SerializedName("data") final Map<String, String> data;
    @SerializedName("install") final long install;

    public ObservationRequest(GPSData gps, BeaconData[] beacons, Map<String, String> data, long install) {
        this.gps = gps;
        this.beacons = beacons;
        this.data = data;
        this.install = install;
    }
}
