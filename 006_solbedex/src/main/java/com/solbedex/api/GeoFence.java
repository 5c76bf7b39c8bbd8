/*
 * Fence record that getLocations returns as an array; Gson fills the private fields from the JSON
 * keys in their SerializedName annotations, and the class exposes them only through getters, with
 * no setters or constructor of its own.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class GeoFence {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("location")
    private String location;

    @SerializedName("radius")
    private float radius;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("major")
    private int major;

    @SerializedName("minor")
    private int minor;

    /**
     * Underscore keys such as "_proximity", "_inside" and "_dwelled_seconds" are matched
     * literally, so the server JSON must use exactly these names.
     */
    @SerializedName("_proximity")
    private String proximity;

    @SerializedName("time_zone_id")
    private String timeZoneId;

    /**
     * Stays null, not empty, when the JSON has no "events" key, because the field has no
     * initializer.
     */
    @SerializedName("events")
    private EventData[] events;

    @SerializedName("_inside")
    private boolean inside;

    @SerializedName("_dwelled_seconds")
    private int dwellInSeconds;

    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final String getLocation() {
        return location;
    }

    public final float getRadius() {
        return radius;
    }

    public final String getUuid() {
        return uuid;
    }

    public final int getMajor() {
        return major;
    }

    public final int getMinor() {
        return minor;
    }

    public final String getProximity() {
        return proximity;
    }

    public final String getTimeZoneId() {
        return timeZoneId;
    }

    /**
     * Returns the array itself, so a caller's changes to its elements show in this fence.
     */
    public final EventData[] getEvents() {
        return events;
    }

    public final boolean getInside() {
        return inside;
    }

    /**
     * Reads the value taken from "_dwelled_seconds", not a key named like the getter.
     */
    public final int getDwelledSeconds() {
        return dwellInSeconds;
    }
}
