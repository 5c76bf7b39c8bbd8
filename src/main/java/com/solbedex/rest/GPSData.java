/*
 * Immutable triple of double latitude and longitude with a float radius, which Gson serializes
 * under matching JSON names.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public final class GPSData {
    @SerializedName("latitude")
    final double latitude;

    @SerializedName("longitude")
    final double longitude;

    @SerializedName("radius")
    final float radius;

    public GPSData(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
