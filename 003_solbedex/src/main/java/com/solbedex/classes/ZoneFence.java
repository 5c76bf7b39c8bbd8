/*
 * Extends Fence with beacon-style identifiers; all four extra values are fixed at construction,
 * and getters expose major, minor and proximity.
 */
package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

/**
 * A fence that also carries uuid, major, minor and proximity values.
 */
public final class ZoneFence extends Fence {
    private final String uuid;
    private final int major;
    private final int minor;
    private final String proximity;

    /**
     * Arguments pass to Fence in a different order, with title and triggers after proximity here,
     * and triggered always starts false.
     */
    public ZoneFence(long id, String name, String type, Geometry geometry, float radius, String uuid, int major, int minor, String proximity, String title, List<Trigger> triggers, boolean inside, int dwellCount) {
        super(id, name, type, geometry, radius, title, triggers, inside, dwellCount);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    public final int getMajor() { return major; }
    /**
     * Returns the int minor widened to float.
     */
    public final float getMinor() { return minor; }
    public final String getProximity() { return proximity; }
}
