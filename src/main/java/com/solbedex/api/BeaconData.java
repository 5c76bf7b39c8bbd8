/*
 * Immutable beacon reading placed in ObservationRequest's beacons array. Its fields have no
 * getters and are read only through Gson serialization; note that the key "txPower" is camelCase,
 * as the field name is.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class BeaconData {

    public BeaconData(String uuid, int major, int minor, String proximity, int txPower, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
        this.txPower = txPower;
        this.rssi = rssi;
    }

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
}
