package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

/**
 * Proximity Fence model
 */
public final class ProximityFence extends Fence {

    private final String tag;
    private final int priority;
    private final int zoom;
    private final String label;

    /**
     * Tag, priority, zoom and label sit between radius and description, unlike the Fence
     * constructor's order.
     */
    public ProximityFence(long id, String name, String type, Geometry geometry, float radius, String tag, int priority, int zoom, String label, String description, List<FenceEvent> rules, boolean active, int insideCount) {
        super(id, name, type, geometry, radius, description, rules, active, insideCount);
        this.tag = tag;
        this.priority = priority;
        this.zoom = zoom;
        this.label = label;
    }

    public final int getPriority() {
        return priority;
    }

    /**
     * Zoom is stored as an int and widened to float on return.
     */
    public final float getZoom() {
        return zoom;
    }

    public final String getLabel() {
        return label;
    }
}
