package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

/**
 * Describes one event entry in LocationResponse's events array: an id, a type, a dwell window and
 * two cooldown values. The final fields are set from the keys id, type, dwell_window,
 * cooldown_period and cooldown_current. The getters expose them unchanged.
 */
public class LocationEventData {
    @SerializedName("id") final long id;
    @SerializedName("type") final String type;
    @SerializedName("dwell_window") final int dwell_window;
    @SerializedName("cooldown_period") final int cooldown_period;
    @SerializedName("cooldown_current") final int cooldown_current;

    public LocationEventData(long id, String type, int dwell_window, int cooldown_period, int cooldown_current) {
        this.id = id;
        this.type = type;
        this.dwell_window = dwell_window;
        this.cooldown_period = cooldown_period;
        this.cooldown_current = cooldown_current;
    }

    //region Getters
    public long getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getDwellWindow() {
        return dwell_window;
    }

    public int getCooldownPeriod() {
        return cooldown_period;
    }

    public int getCooldownCurrent() {
        return cooldown_current;
    }
    //endregion
}
