// Stand-in for the Play services class ActivityTransitionResult, backed by a Serializable extra on the delivered Intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The transitions delivered to a registered PendingIntent. Nothing on this machine detects
 * activities, so whoever delivers one (a test, an example) puts it on the Intent with
 * {@code intent.putExtra(ActivityTransitionResult.EXTRA, result)}.
 */
public final class ActivityTransitionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The Intent extra that carries a result. */
    public static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_TRANSITION_RESULT";

    private final ArrayList<ActivityTransitionEvent> transitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        if (transitionEvents == null) {
            throw new IllegalArgumentException("transitionEvents must not be null");
        }
        this.transitionEvents = new ArrayList<>(transitionEvents);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return Collections.unmodifiableList(transitionEvents);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    /** The result the Intent carries, or null when it carries none. */
    @SuppressWarnings("deprecation")
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Serializable extra = intent.getSerializableExtra(EXTRA);
        return extra instanceof ActivityTransitionResult ? (ActivityTransitionResult) extra : null;
    }
}
