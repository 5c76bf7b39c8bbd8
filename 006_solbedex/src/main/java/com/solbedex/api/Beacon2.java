/*
 * Immutable beacon reading, carried in the beacons array of an ObservationRequest; each field goes
 * out under the JSON key in its SerializedName annotation.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class Beacon2 {
    @SerializedName("uuid")
    final String uuid;

    @SerializedName("major")
    final int major;

    @SerializedName("minor")
    final int minor;

    @SerializedName("proximity")
    final String proximity;

    @SerializedName("txPower")
    final int txPower;

    @SerializedName("rssi")
    final int rssi;

    /**
     * The power argument is stored as txPower and sent as "txPower"; no value is checked.
     */
    public Beacon2(String uuid, int major, int minor, String proximity, int power, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
        this.txPower = power;
        this.rssi = rssi;
    }
}
