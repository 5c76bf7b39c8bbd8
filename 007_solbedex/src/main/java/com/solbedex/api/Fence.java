/*
 * Gson-deserialized fence description, returned as an array by SolbedexApi.getLocations, and
 * exposed only through read-only getters. JSON keys are mapped explicitly, so renaming a field is
 * safe, but changing a key string is not. When a key is absent from the response, Gson leaves the
 * field at its default: null for strings and events, 0 for numbers and false for inside.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class Fence {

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
     * This key and the two at the end carry a leading underscore in JSON, unlike the others, and
     * must be matched exactly.
     */
    @SerializedName("_proximity")
    private String proximity;

    @SerializedName("time_zone_id")
    private String timeZoneId;

    @SerializedName("events")
    private FenceEventResponse[] events;

    @SerializedName("_inside")
    private boolean inside;

    @SerializedName("_dwelled_seconds")
    private int dwelledSeconds;

    public final long getId(){
        return id;
    }
    public final String getName(){
        return name;
    }
    public final String getType(){
        return type;
    }
    public final String getLocation(){
        return location;
    }
    public final float getRadius(){
        return radius;
    }
    public final String getUuid(){
        return uuid;
    }
    public final int getMajor(){
        return major;
    }
    public final int getMinor(){
        return minor;
    }
    public final String getProximity(){
        return proximity;
    }
    public final String getTimeZoneId(){
        return timeZoneId;
    }
    /**
     * Returns the array itself, not a copy, and it may be null when the response had no events.
     */
    public final FenceEventResponse[] getEvents(){
        return events;
    }
    public final boolean getInside(){
        return inside;
    }
    public final int getDwelledSeconds(){
        return dwelledSeconds;
    }
}
