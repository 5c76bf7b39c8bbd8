/*
 * Holds one event's fixed settings (id, type, dwell window, cooldown period) and its changing
 * state: the cooldown counter, the active flag and the dwelled flag. setActive ties the counter to
 * the active flag, setting it to -1 on activation and 0 on deactivation.
 */
package com.solbedex.classes;

/**
 * Event data structure
 */
public class SolbedexEvent {

    final protected long id;
    final protected String type;
    final protected int dwell_window;
    final protected int cooldown_period;

    /**
     * Holds -1 right after activation and 0 right after deactivation; setCooldownCurrent can store
     * any other value.
     */
    protected int cooldown_current;
    protected boolean active;
    protected boolean dwelled;

    public SolbedexEvent(long id, String type, int dwell_window, int cooldown_period, int cooldown_current, boolean active, boolean dwelled) {
        this.id = id;
        this.type = type;
        this.dwell_window = dwell_window;
        this.cooldown_period = cooldown_period;
        this.cooldown_current = cooldown_current;
        this.active = active;
        this.dwelled = dwelled;

    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getDwellWindow() {
        return dwell_window;
    }

    public int getCooldownPeriod() {
        return cooldown_period;
    }

    public int getCooldownCurrent() {
        return cooldown_current;
    }

    public boolean getActive() {
        return active;
    }

    public boolean getDwelled() {
        return dwelled;
    }

    /**
     * Changes only the counter; the active flag stays as it is.
     */
    public void setCooldownCurrent(int value) {
        cooldown_current = value;
    }

    /**
     * Activating resets the cooldown counter to -1.
     */
    public void setActive(boolean value) {
        // Only a real change of state acts, so calling with the current value leaves the counter
        // untouched.
        if (value && !active) {
            cooldown_current = -1;
            active = true;
        } else if (!value && active) {
            // An event with a cooldown period of 0 or less never deactivates.
            if (cooldown_period > 0) {
                cooldown_current = 0;
                active = false;
            }
        }
    }

    public void setDwelled(boolean value) {
        dwelled = value;
    }
}
