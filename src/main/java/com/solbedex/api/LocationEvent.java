package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * An event returned by the server for one location. The data map is kept as given, without a copy.
 */
public final class LocationEvent {

    public LocationEvent(long locationId, String eventType, String proximity, Map<String, String> data) {
        this.locationId = locationId;
        this.eventType = eventType;
        this.proximity = proximity;
        this.data = data;
    }

    @SerializedName("location_id")
    final long locationId;

    @SerializedName("event_type")
    final String eventType;

    @SerializedName("proximity")
    final String proximity;

    @SerializedName("data")
    final Map<String, String> data;

    /**
     * @return The ID of the location
     */
    public final long getLocationId() {
        return locationId;
    }

    /**
     * @return The type of the event
     */
    public final String getEventType() {
        return eventType;
    }

    /**
     * @return The proximity
     */
    public final String getProximity() {
        return proximity;
    }

    /**
     * @return The data associated with the event
     */
    public final Map<String, String> getData() {
        return data;
    }
}
