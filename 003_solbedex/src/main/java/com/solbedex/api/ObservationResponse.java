/*
 * Reply to sendObservation carrying an id and a list of GeoEvent objects. events is null when the
 * JSON omits it.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ObservationResponse {
  @SerializedName("id")
  long id;

  @SerializedName("events")
  List<GeoEvent> events;

  public final long getId() {
    return id;
  }

  public final List<GeoEvent> getEvents() {
    return events;
  }
}
