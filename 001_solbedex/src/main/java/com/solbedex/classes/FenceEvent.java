/*
 * Holds one fence rule's counters and flags, which Fence.update() reads and changes on every tick.
 */
package com.solbedex.classes;

/**
 * Fence Event Model
 */
public final class FenceEvent {
    protected final long id;
    protected final String type;
    protected final int dwellTime;
    protected final int maxCount;
    protected int count;
    protected boolean active;
    protected boolean fired;

    public FenceEvent(long id, String type, int dwellTime, int maxCount, int count, boolean active, boolean fired) {
        this.id = id;
        this.type = type;
        this.dwellTime = dwellTime;
        this.maxCount = maxCount;
        this.count = count;
        this.active = active;
        this.fired = fired;
    }

    public final long getId() {
        return id;
    }

    public final String getType() {
        return type;
    }

    public final int getDwellTime() {
        return dwellTime;
    }

    public final int getMaxCount() {
        return maxCount;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * fired is set when a dwell rule triggers and cleared on exit.
     */
    public final boolean canFire() {
        return !fired;
    }

    /**
     * Enabling an inactive rule sets count to -1. Disabling an active rule zeroes its count, but
     * only when maxCount is above 0. Any other combination changes nothing.
     */
    public final void update(boolean isEnabled) {
        if (isEnabled && !active) {
            count = -1;
            active = true;
        } else if (!isEnabled && active && maxCount > 0) {
            count = 0;
            active = false;
        }
    }

    public final void setFired(boolean fired) {
        this.fired = fired;
    }
}
