/*
 * Holds a proximity string with an array of event types and an array of dwell windows, read from
 * the keys proximity, _event_types and _dwell_windows. The getters return the arrays themselves,
 * so changes made through them alter this object.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class ProximityData {
    @SerializedName("proximity") private final String proximity;
    @SerializedName("_event_types") private final String[] _event_types;
    @SerializedName("_dwell_windows") private final int[] _dwell_windows;

    public ProximityData(String proximity, String[] event_types, int[] _dwell_windows) {
        this.proximity = proximity;
        this._event_types = event_types;
        this._dwell_windows = _dwell_windows;
    }

    //region Getters
    public String getProximity() {
        return proximity;
    }

    public String[] getEventTypes() {
        return _event_types;
    }

    public int[] getDwellWindows() {
        return _dwell_windows;
    }
    //endregion
}
