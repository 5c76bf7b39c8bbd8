/*
 * One element of the array returned by getLocations. It holds a location's id, name, type,
 * location string and radius, plus the uuid, major and minor values, a time zone, nested events,
 * and the fields _proximity, _inside and _dwelled_seconds. Every field is final and read only
 * through getters, several of which drop the underscore or rename the key.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class LocationResponse {
    @SerializedName("id") private final long id;
    @SerializedName("name") private final String name;
    @SerializedName("type") private final String type;
    @SerializedName("location") private final String location;
    @SerializedName("radius") private final float radius;
    @SerializedName("uuid") private final String uuid;
    @SerializedName("major") private final int major;
    @SerializedName("minor") private final int minor;
    /**
     * The JSON key keeps its leading underscore, while the getter is named getProximity.
     */
    @SerializedName("_proximity") private final String _proximity;
    @SerializedName("time_zone_id") private final String time_zone_id;
    @SerializedName("events") private final LocationEventData[] events;
    @SerializedName("_inside") private final boolean _inside;
    @SerializedName("_dwelled_seconds") private final int _dwelled_seconds;

    /**
     * Takes thirteen arguments in field order. Swapping same-typed neighbours such as major and
     * minor would still compile.
     */
    public LocationResponse(long id, String name, String type, String location, float radius, String uuid,
                            int major, int minor, String _proximity, String time_zone_id, LocationEventData[] events,
                            boolean _inside, int _dwelled_seconds) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.location = location;
        this.radius = radius;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this._proximity = _proximity;
        this.time_zone_id = time_zone_id;
        this.events = events;
        this._inside = _inside;
        this._dwelled_seconds = _dwelled_seconds;
    }

    //region Getters
    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLocation() {
        return location;
    }

    public float getRadius() {
        return radius;
    }

    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getProximity() {
        return _proximity;
    }

    /**
     * Returns the time_zone_id value as the raw string received.
     */
    public String getTimeZone() {
        return time_zone_id;
    }

    /**
     * Returns the array itself, so changes made to it alter this object.
     */
    public LocationEventData[] getEvents() {
        return events;
    }

    public boolean getInside() {
        return _inside;
    }

    public int getDwelledSeconds() {
        return _dwelled_seconds;
    }
    //endregion
}
