package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to sendObservation: an id and a list of ServerAction entries read from "events".
 */
public final class ObservationResponse {

    @SerializedName("id")
    long id;

    @SerializedName("events")
    List<ServerAction> events;

    public final long getId() {
        return id;
    }

    /**
     * Null when the reply has no "events" key.
     */
    public final List<ServerAction> getEvents() {
        return events;
    }
}
