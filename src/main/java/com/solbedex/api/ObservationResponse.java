/*
 * Response of sendObservation; getEvents returns null when the JSON has no "events" key.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ObservationResponse {

    @SerializedName("id")
    long id;

    @SerializedName("events")
    List<LocationEvent> events;

    public final long getId(){
        return id;
    }

    public final List<LocationEvent> getEvents(){
        return events;
    }
}
