/*
 * Holds the dwell and cooldown state of one fence event, and Fence.advanceState moves that state
 * forward on each tick. cooldownCurrent is -1 while the event is active and counts up from 0 while
 * it cools down. setActive changes it only when the active state actually changes.
 */
package com.solbedex.classes;

public final class FenceEvent {
    protected final long eventId;
    protected final String eventType;
    protected final int dwellWindow;
    protected final int cooldownPeriod;
    protected int cooldownCurrent;
    protected boolean active;
    protected boolean dwelled;

    public FenceEvent(final long eventId, final String eventType, final int dwellWindow, final int cooldownPeriod, final int cooldownCurrent, final boolean active, final boolean dwelled) {
        this.eventId = eventId;
        this.eventType = eventType;
        this.dwellWindow = dwellWindow;
        this.cooldownPeriod = cooldownPeriod;
        this.cooldownCurrent = cooldownCurrent;
        this.active = active;
        this.dwelled = dwelled;
    }

    public final long getEventId() {
        return eventId;
    }

    public final String getEventType() {
        return eventType;
    }

    public final int getDwellWindow() {
        return dwellWindow;
    }

    public final int getCooldownPeriod() {
        return cooldownPeriod;
    }

    public final int getCooldownCurrent() {
        return cooldownCurrent;
    }

    public final boolean isActive() {
        return active;
    }

    public final boolean isNotDwelled() {
        return !dwelled;
    }

    public final void setCooldownCurrent(final int cooldownCurrent) {
        this.cooldownCurrent = cooldownCurrent;
    }

    public final void setActive(final boolean active) {
        // Activating sets the counter to -1, which Fence.advanceState's >= 0 check treats as not
        // cooling. Deactivating restarts the count at 0 but only works when cooldownPeriod is
        // above 0, so a zero-period event stays active. Calls that repeat the current state change
        // nothing.
        if (active && !this.active) {
            this.cooldownCurrent = -1;
            this.active = true;
        } else if (!active && this.active && this.cooldownPeriod > 0) {
            this.cooldownCurrent = 0;
            this.active = false;
        }
    }

    public final void setDwelled(final boolean dwelled) {
        this.dwelled = dwelled;
    }

    @Override
    public final String toString() {
        return "SolbedexEvent{" +
                "id=" + eventId +
                ", type='" + eventType + '\'' +
                ", dwell_window=" + dwellWindow +
                ", cooldown_period=" + cooldownPeriod +
                ", cooldown_current=" + cooldownCurrent +
                ", active=" + active +
                ", dwelled=" + dwelled +
                '}';
    }
}
