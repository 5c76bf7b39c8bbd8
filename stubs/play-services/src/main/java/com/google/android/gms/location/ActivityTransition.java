// Stand-in for the Play services class ActivityTransition, backed by a plain value object.
package com.google.android.gms.location;

/** One transition to watch for: an activity type (see {@link DetectedActivity}) and enter or exit. */
public final class ActivityTransition {

    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    /**
     * Unlike the Play services ActivityTransition, which is Parcelable and whose equals compares
     * activity type and transition type, this stub has neither, so equal transitions stay distinct
     * objects.
     */
    private final int activityType;
    private final int transitionType;

    private ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public static final class Builder {
        private int activityType = -1;
        private int transitionType = -1;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            if (transitionType != ACTIVITY_TRANSITION_ENTER && transitionType != ACTIVITY_TRANSITION_EXIT) {
                throw new IllegalArgumentException("invalid transition type: " + transitionType);
            }
            this.transitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            if (activityType == -1 || transitionType == -1) {
                throw new IllegalStateException("activity type and transition type must both be set");
            }
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
