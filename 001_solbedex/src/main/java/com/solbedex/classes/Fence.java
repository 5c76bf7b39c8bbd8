/*
 * Holds one fence's geometry and rules, and advances its dwell state by one tick per update()
 * call. Callers set active to say whether this tick is inside the fence. update() then counts
 * consecutive inside ticks, fires dwell rules whose threshold is reached and advances every rule's
 * count. triggered stays set until resetTriggered() or the first outside tick clears it.
 */
package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

/**
 * Fence Model
 */
public class Fence {

    protected final long id;
    protected final String name;
    protected final String type;
    protected final Geometry geometry;
    protected final float radius;
    protected final String description;
    protected boolean active;
    protected boolean triggered;
    protected int insideCount;
    protected List<FenceEvent> rules;

    /**
     * triggered always starts false, while insideCount and the rules' fired flags are taken as
     * given, so dwell counting can resume from a stored value.
     */
    public Fence(long id, String name, String type, Geometry geometry, float radius, String description, List<FenceEvent> rules, boolean active, int insideCount) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.geometry = geometry;
        this.radius = radius;
        this.description = description;
        this.triggered = false;
        this.rules = rules;
        this.active = active;
        this.insideCount = insideCount;
    }

    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final Geometry getGeometry() {
        return geometry;
    }

    public final float getRadius() {
        return radius;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isTriggered() {
        return triggered;
    }

    public final void resetTriggered() {
        triggered = false;
    }

    public final int getInsideCount() {
        return insideCount;
    }

    public final List<FenceEvent> getRules() {
        return rules;
    }

    public final boolean hasDwellRule() {
        for (FenceEvent event : rules) {
            if (event.getType().equals("dwell") && event.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example with dwellTime 3 and insideCount 0: three active ticks give counts 1, 2 and 3, and
     * the third tick fires the rule. Later ticks keep counting, but canFire is false, so the rule
     * fires once per stay.
     */
    public final void update() {
        if (active) {
            insideCount += 1;
        } else if (insideCount != 0) {
            insideCount = 0;
            triggered = false;
        }

        // Every rule's count then advances. A count below 0 or at maxCount calls update(true),
        // which changes only an inactive rule, setting it to count -1 and active. An active rule's
        // count therefore sticks at -1 or at maxCount.
        for (FenceEvent event : rules) {
            if (event.getType().equals("dwell")) {
                if (active) {
                    if (event.canFire() && insideCount >= event.getDwellTime()) {
                        event.setFired(true);
                        this.triggered = true;
                    }
                } else {
                    // Leaving the fence re-arms each dwell rule, so it can fire again on the next
                    // stay.
                    event.setFired(false);
                }
            }

            // Update (enable, increase or reset)
            if (event.getCount() < 0 || event.getCount() >= event.getMaxCount())
                event.update(true);
            else event.setCount(event.getCount() + 1);
        }
    }
}
