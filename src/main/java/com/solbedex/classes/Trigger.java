/*
 * Holds one trigger's settings and a count that Fence.advance steps toward limit; active and
 * dwellMet are state flags, with setActive tying count to them.
 */
package com.solbedex.classes;

public final class Trigger {
    protected final long id;
    protected final String name;
    protected final int requiredCount;
    protected final int limit;
    protected int count;
    protected boolean active;
    protected boolean dwellMet;

    public Trigger(long id, String name, int requiredCount, int limit, int count, boolean active, boolean dwellMet) {
        this.id = id;
        this.name = name;
        this.requiredCount = requiredCount;
        this.limit = limit;
        this.count = count;
        this.active = active;
        this.dwellMet = dwellMet;
    }

    public final long getId() { return id; }
    public final String getName() { return name; }
    public final int getRequiredCount() { return requiredCount; }
    public final int getLimit() { return limit; }
    public final int getCount() { return count; }
    public final boolean isActive() { return active; }
    public final boolean isDwellMet() { return dwellMet; }

    //Setters
    public final void setCount(int count) { this.count = count; }
    public final void setActive(boolean active) {
        // Activating sets count to -1, which keeps Fence.advance from counting again; repeating
        // the call while active changes nothing.
        if(active && !this.active) {
            this.count = -1;
            this.active = true;
        }
        else if(!active && this.active && (limit > 0)) {
            this.count = 0;
            this.active = false;
        }
    }
    public final void setDwellMet(boolean dwellMet) { this.dwellMet = dwellMet; }
}
