/*
 * One observed beacon sent in ObservationRequest.beacons. uuid, major and minor identify it, and
 * proximity is a string; the fields are final and set by the constructor.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class Beacon2 {
  @SerializedName("uuid")
  final String uuid;

  @SerializedName("major")
  final int major;

  @SerializedName("minor")
  final int minor;

  @SerializedName("proximity")
  final String proximity;

  public Beacon2(String uuid, int major, int minor, String proximity) {
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
    this.proximity = proximity;
  }
}
