/*
 * Holds one fence's location data and events, and tracks whether the device is inside and for how
 * many update() calls it has stayed. Callers set inside with setInside() and then call update()
 * once per step. update() advances the stay counter, marks dwell events once the counter reaches
 * their window, and steps each event's cooldown until the event becomes active again.
 */
package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

public class SolbedexFence {

    protected final long id;
    protected final String name;
    protected final String type;
    protected final Geometry location;
    protected final float radius;
    protected final String time_zone_id;

    protected boolean inside;
    protected boolean dwelled;

    protected int dwelled_seconds; //Duration

    protected List<SolbedexEvent> events;

    public SolbedexFence(long id, String name, String type, Geometry location, float radius, String time_zone_id, List<SolbedexEvent> events, boolean inside, int dwelled_seconds) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.location = location;
        this.radius = radius;
        this.time_zone_id = time_zone_id;

        // Always starts false whatever the other arguments are; only update() sets it to true,
        // when a dwell event fires.
        this.dwelled = false;

        this.events = events;
        this.inside = inside;
        this.dwelled_seconds = dwelled_seconds;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Geometry getLocation() {
        return location;
    }

    public float getRadius() {
        return radius;
    }

    public boolean getInside() {
        return inside;
    }

    public void setInside(boolean value) {
        inside = value;
    }

    public boolean getDwelled() {
        return dwelled;
    }

    public void setDwelled(boolean value) {
        dwelled = value;
    }

    public int getDwelledSeconds() {
        return dwelled_seconds;
    }

    public void setDwelledSeconds(int value) {
        dwelled_seconds = value;
    }

    public List<SolbedexEvent> getEvents() {
        return events;
    }

    /**
     * Stops at the first event of type dwell that is active; an empty list gives false.
     */
    public boolean hasActiveDwellEvents() {
        boolean dwellIsPresent = false;
        for (final SolbedexEvent e : events)
            if (e.getType().equals("dwell") && e.getActive()) {
                dwellIsPresent = true;
                break;
            }
        return dwellIsPresent;
    }

    public void update() {

        // Example: inside with dwelled_seconds 4 gives 5. The first update() after leaving resets
        // it to 0 and clears dwelled.
        if (inside) {
            dwelled_seconds++;
        } else if (dwelled_seconds != 0) {
            dwelled_seconds = 0;
            dwelled = false;
        }

        for (final SolbedexEvent e : events) {

            if (e.getType().equals("dwell")) {
                if (inside) {
                    // Fires at most once per stay. After setDwelled(true) this check is skipped
                    // until leaving calls setDwelled(false).
                    if (!e.getDwelled()) {
                        // Example: with window 3 and entry at 0, the third update() brings the
                        // counter to 3 and marks the event.
                        if (dwelled_seconds >= e.getDwellWindow()) {
                            e.setDwelled(true);
                            dwelled = true;
                        }
                    }
                } else {
                    // Each update() while outside clears the event flag, so the next stay can fire
                    // the event again.
                    e.setDwelled(false);
                }
            }

            // Example: with period 5 and current 3, current steps to 4 and then 5, and the
            // update() after that activates the event. A negative current activates it at once.
            if (e.getCooldownCurrent() < 0 || e.getCooldownCurrent() >= e.getCooldownPeriod()) {
                e.setActive(true);
            } else {
                e.setCooldownCurrent(e.getCooldownCurrent() + 1);
            }
        }
    }
}
