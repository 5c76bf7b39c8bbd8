/*
 * One event in ObservationResponse: a location id, an event type string, a proximity string and a
 * string map. It is filled only by deserialization and read through getters.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public final class GeoEvent {
    @SerializedName("location_id")
    long locationId;

    @SerializedName("event_type")
    String eventType;

    @SerializedName("proximity")
    String proximity;

    @SerializedName("data")
    Map<String, String> data;

    public final long getLocationId() {
        return locationId;
    }

    public final String getEventType() {
        return eventType;
    }

    public final String getProximity() {
        return proximity;
    }

    public final Map<String, String> getData() {
        return data;
    }
}
