/*
 * Describes one event from ObservationResponse's events list: the location id, the event type, the
 * proximity and a string map. Gson fills the final fields from the keys location_id, event_type,
 * proximity and data, and the getters return them unchanged.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class EventData {
    @SerializedName("location_id") final long location_id;
    @SerializedName("event_type") final String event_type;
    @SerializedName("proximity") final String proximity;
    @SerializedName("data") final Map<String, String> data;

    public EventData(long location_id, String event_type, String proximity, Map<String, String> data) {
        this.location_id = location_id;
        this.event_type = event_type;
        this.proximity = proximity;
        this.data = data;
    }

    //region Getters
    public long getLocationID() {
        return location_id;
    }

    public String getEventType() {
        return event_type;
    }

    public String getProximity() {
        return proximity;
    }

    public Map<String, String> getData() {
        return data;
    }
    //endregion
}
