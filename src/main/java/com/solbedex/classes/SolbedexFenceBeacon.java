/*
 * Fence identified by a beacon. It adds a UUID, major, minor and proximity to SolbedexFence's
 * state, all fixed at construction, and leaves dwell and cooldown handling to the parent.
 */
package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

public class SolbedexFenceBeacon extends SolbedexFence {

    private final String uuid;
    private final int major;
    private final int minor;
    private final String proximity;

    /**
     * The time zone argument comes after the beacon fields here but directly after radius in the
     * parent, so the arguments are reordered in the super call.
     */
    public SolbedexFenceBeacon(long id, String name, String type, Geometry location, float radius, String uuid, int major, int minor, String proximity, String time_zone_id, List<SolbedexEvent> events, boolean inside, int dwelled_seconds) {
        super(id, name, type, location, radius, time_zone_id, events, inside, dwelled_seconds);

        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public float getMinor() {
        return minor;
    }

    public String getProximity() {
        return proximity;
    }
}
