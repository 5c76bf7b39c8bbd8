// Stand-in for the Play services class LocationRequest, backed by plain fields read by the stand-in LocationServices.
package com.google.android.gms.location;

/** What a caller wants from location updates: priority, intervals and how many fixes. */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long intervalMillis = 60L * 60L * 1000L;
    private long fastestIntervalMillis = -1L;
    private int numUpdates = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid priority: " + priority);
        }
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid fastest interval: " + millis);
        }
        this.fastestIntervalMillis = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return intervalMillis;
    }

    /** The fastest interval set, or the interval itself when none was set. */
    public long getFastestInterval() {
        return fastestIntervalMillis < 0 ? intervalMillis : fastestIntervalMillis;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
