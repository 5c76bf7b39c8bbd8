/*
 * Tracks one fence's shape and the inside/outside state for its list of events. Callers set
 * inside, then call advanceState on each tick. That call counts the ticks spent inside, marks
 * dwell events whose window has been reached, and moves each event's cooldown forward.
 * buildMessage turns the first event matching a type into a LocationEvent.
 */
package com.solbedex.classes;

import com.solbedex.api.LocationEvent;
import com.vividsolutions.jts.geom.Geometry;

import java.util.HashMap;
import java.util.List;

public class Fence {
    protected final long fenceId;
    protected final String name;
    protected final String type;
    protected final Geometry location;
    protected final float radius;
    protected final String timeZoneId;
    protected boolean inside;
    protected boolean dwelled;
    /**
     * Number of advanceState calls made while inside. It is reset to 0 on the first tick outside.
     */
    protected int dwelledSeconds;
    protected List<FenceEvent> events;

    public Fence(final long fenceId, final String name, final String type, final Geometry location, final float radius, final String timeZoneId, final List<FenceEvent> events, final boolean inside, final int dwelledSeconds) {
        this.fenceId = fenceId;
        this.name = name;
        this.type = type;
        this.location = location;
        this.radius = radius;
        this.timeZoneId = timeZoneId;
        // Always starts false, whatever dwelledSeconds is passed in. Only advanceState sets it
        // again, once an event's window is reached.
        this.dwelled = false;

        this.events = events;
        this.inside = inside;
        this.dwelledSeconds = dwelledSeconds;
    }

    public final long getFenceId() {
        return fenceId;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final Geometry getLocation() {
        return location;
    }

    public final float getRadius() {
        return radius;
    }

    public final boolean isInside() {
        return inside;
    }

    public final void setInside(final boolean inside) {
        this.inside = inside;
    }

    public final boolean isDwelled() {
        return dwelled;
    }

    public final void clearDwelled() {
        dwelled = false;
    }

    public final int getDwelledSeconds() {
        return dwelledSeconds;
    }

    public final List<FenceEvent> getEvents() {
        return events;
    }

    /**
     * Uses the first event whose type matches. Returns null when no event matches or the list is
     * empty. The title carries the event type.
     */
    public final LocationEvent buildMessage(String eventType) {
        for (FenceEvent event : events) {
            if (event.eventType.equals(eventType)) {
                final HashMap props = new HashMap<>();
                props.put("gm:msg:title", event.eventType);
                props.put("gm:msg:body", "body");
                props.put("gm:msg:image_url", "");

                return new LocationEvent(fenceId, event.eventType, "0.1", props);
            }
        }

        return null;
    }

    public final boolean hasActiveDwellEvent() {

        for (FenceEvent event : events) {
            // Only dwell-type events that are currently active count.
            if (event.getEventType().equals("dwell") && event.isActive()) {
                return true;
            }
        }
        return false;
    }

    // Called once per tick: counts time inside the fence, marks dwell events and advances event cooldowns.
    public final void advanceState() {
        if (inside) {
            ++dwelledSeconds;
        } else {
            // Runs only on leaving the fence, so later ticks outside leave the fields alone.
            if (dwelledSeconds != 0) {
                dwelledSeconds = 0;
                dwelled = false;
            }
        }

        for (FenceEvent event : events) {
            if (event.getEventType().equals("dwell")) {
                if (inside) {
                    // For example, with a window of 30, the 30th tick inside marks the event.
                    // After that, isNotDwelled blocks it from being marked again until the fence
                    // is left.
                    if (event.isNotDwelled() && dwelledSeconds >= event.getDwellWindow()) {
                        event.setDwelled(true);
                        dwelled = true;
                    }
                } else {
                    event.setDwelled(false);
                }
            }

            // The counter runs from 0 up to the period and then activates the event. With a period
            // of 3 it goes 0→1→2→3, and the next tick calls setActive(true). An active event holds
            // -1, fails the check, and the call does nothing.
            if (event.getCooldownCurrent() >= 0 && event.getCooldownCurrent() < event.getCooldownPeriod()) {
                event.setCooldownCurrent(event.getCooldownCurrent() + 1);
            } else {
                event.setActive(true);
            }
        }
    }

    @Override
    public String toString() {
        return "SolbedexFence{" +
                "id=" + fenceId +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", location=" + location +
                ", radius=" + radius +
                ", time_zone_id='" + timeZoneId + '\'' +
                ", inside=" + inside +
                ", dwelled=" + dwelled +
                ", dwelled_seconds=" + dwelledSeconds +
                ", events=" + events +
                '}';
    }
}
