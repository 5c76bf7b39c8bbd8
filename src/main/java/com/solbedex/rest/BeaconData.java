/*
 * Holds one beacon sighting for Gson, under the keys uuid, major, minor, proximity, txPower and
 * rssi. Instances are fixed once built and go into ObservationRequest's beacons array.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class BeaconData {
    @SerializedName("uuid") final String uuid;
    @SerializedName("major") final int major;
    @SerializedName("minor") final int minor;
    @SerializedName("proximity") final String proximity;
    @SerializedName("txPower") final int txPower;
    @SerializedName("rssi") final int rssi;

    /**
     * Values are stored as given, with no range checks.
     */
    public BeaconData(String uuid, int major, int minor, String proximity, int txPower, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
        this.txPower = txPower;
        this.rssi = rssi;
    }
}
