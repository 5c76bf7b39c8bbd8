// Stand-in for the Play services class ActivityTransitionEvent, backed by a plain Serializable value object.
package com.google.android.gms.location;

import java.io.Serializable;

/** One transition that happened: activity type, enter or exit, and when (elapsed realtime). */
public final class ActivityTransitionEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int activityType;
    private final int transitionType;
    private final long elapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }
}
