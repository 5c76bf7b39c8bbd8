/*
 * Holds one fence's fixed description and the tracking state that advance() updates once per step.
 * The caller sets inside through setInside before each advance(); advance then grows or resets
 * dwellCount, sets or clears dwellMet on triggers named "dwell", raises triggered when a dwell
 * threshold is first reached, and steps each trigger's count toward its limit. Triggers are held
 * by reference, so their changes show in the caller's list.
 */
package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

public class Fence {
    protected final long id;
    protected final String name;
    protected final String type;
    protected final Geometry geometry;
    protected final float radius;
    protected final String title;
    protected boolean triggered;
    protected boolean inside;
    protected int dwellCount;
    protected List<Trigger> triggers;

    public Fence(long id, String name, String type, Geometry geometry, float radius, String title, List<Trigger> triggers, boolean inside, int dwellCount) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.geometry = geometry;
        this.radius = radius;
        this.title = title;
        this.triggered = false;
        this.triggers = triggers;
        this.inside = inside;
        this.dwellCount = dwellCount;
    }

    public final long getId() { return id; }
    public final String getName() { return name; }
    public final String getType() { return type; }
    public final Geometry getGeometry() { return geometry; }
    public final float getRadius() { return radius; }
    public final boolean isInside() { return inside; }
    public final void setInside(boolean inside) { this.inside = inside; }

    public final boolean isTriggered() {
        return triggered;
    }

    public final void resetTriggered() {
        triggered = false;
    }

    public final int getDwellCount() {
        return dwellCount;
    }

    public final List<Trigger> getTriggers() {
        return triggers;
    }

    public final void advance() {
        if(inside) dwellCount++;
        else {
            // Leaving after any dwelling clears dwellCount and the triggered flag; when already at
            // zero, both are left alone.
            if(dwellCount != 0) {
                dwellCount = 0;
                triggered = false;
            }
        }

        for(Trigger trigger :  triggers) {
            if (trigger.getName().equals("dwell")) {
                if (inside) {
                    // dwellMet latches, so this fires once per stay inside.
                    if (!trigger.isDwellMet() && dwellCount >= trigger.getRequiredCount()) {
                        trigger.setDwellMet(true);
                        triggered = true;
                    }
                }
                else {
                    trigger.setDwellMet(false);
                }
            }

            // E.g. limit 3, count 0: three advances reach 3, and the fourth calls setActive(true),
            // which sets count to -1 so later advances skip counting.
            if ((trigger.getCount() >= 0) && (trigger.getCount() < trigger.getLimit())){
                trigger.setCount(trigger.getCount() + 1);
            }
            else {
                trigger.setActive(true);
            }
        }
    }
}
