/*
 * Gson model of one region returned by SolbedexApi.getLocations. It holds identity, type,
 * placement as a location string and radius, beacon identifiers, a time zone and a RegionEvent
 * list, all exposed through getters only. Fields whose JSON names start with an underscore hold
 * proximity, inside state and dwelled seconds. With no setters or constructor, values come only
 * from deserialization, so missing keys leave primitives at zero or false and references at null.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class GeoRegion {
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("location")
    private String location;

    /**
     * A float, like the radius query parameter of getLocations.
     */
    @SerializedName("radius")
    private float radius;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("major")
    private int major;

    @SerializedName("minor")
    private int minor;

    @SerializedName("_proximity")
    private String proximity;

    @SerializedName("time_zone_id")
    private String timeZoneId;

    @SerializedName("events")
    private RegionEvent[] events;

    @SerializedName("_inside")
    private boolean inside;

    @SerializedName("_dwelled_seconds")
    private int dwelledSeconds;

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

    public final RegionEvent[] getEvents() {
        return events;
    }

    public final boolean isInside() {
        return inside;
    }

    public final int getDwelledSeconds() {
        return dwelledSeconds;
    }
}
