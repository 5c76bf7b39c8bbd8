package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

/**
 * Proximity Fence model
 */
public final class ProximityFence extends Fence {

    private final String uuid;
    private final int major;
    private final int minor;
    private final String proximity;

    /**
     * The uuid, major, minor and proximity sit between radius and description, unlike the Fence
     * constructor's order.
     */
    public ProximityFence(long id, String name, String type, Geometry geometry, float radius, String uuid, int major, int minor, String proximity, String description, List<FenceEvent> rules, boolean active, int insideCount) {
        super(id, name, type, geometry, radius, description, rules, active, insideCount);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    public final int getMajor() {
        return major;
    }

    /**
     * Minor is stored as an int and widened to float on return.
     */
    public final float getMinor() {
        return minor;
    }

    public final String getProximity() {
        return proximity;
    }
}
