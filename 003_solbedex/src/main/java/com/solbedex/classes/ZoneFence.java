package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

/**
 * A fence that also carries category, priority, duration and payload values.
 */
public final class ZoneFence extends Fence {
    private final String category;
    private final int priority;
    private final int duration;
    private final String payload;

    public ZoneFence(long id, String name, String type, Geometry geometry, float radius, String category, int priority, int duration, String payload, String title, List<Trigger> triggers, boolean inside, int dwellCount) {
        super(id, name, type, geometry, radius, title, triggers, inside, dwellCount);
        this.category = category;
        this.priority = priority;
        this.duration = duration;
        this.payload = payload;
    }

    public final int getPriority() { return priority; }
    /**
     * Returns the int duration widened to float.
     */
    public final float getDuration() { return duration; }
    public final String getPayload() { return payload; }
}
