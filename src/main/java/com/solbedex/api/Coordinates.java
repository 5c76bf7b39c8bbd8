/*
 * Immutable position and radius, sent as the gps object inside ObservationRequest, with no
 * getters.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class Coordinates {

    public Coordinates(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @SerializedName("latitude")
    final double latitude;

    @SerializedName("longitude")
    final double longitude;

    @SerializedName("radius")
    final float radius;
}
