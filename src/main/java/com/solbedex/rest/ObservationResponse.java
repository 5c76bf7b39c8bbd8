/*
 * Reply to sendObservation: a long id and the list of EventData, read only through getID and
 * getEvents.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ObservationResponse {
    @SerializedName("id") final long id;
    @SerializedName("events") final List<EventData> events;

    public ObservationResponse (long id, List<EventData> events) {
        this.id = id;
        this.events = events;
    }

    //region Getters
    public long getID() {
        return id;
    }

    public List<EventData> getEvents() {
        return events;
    }
    //endregion
}
