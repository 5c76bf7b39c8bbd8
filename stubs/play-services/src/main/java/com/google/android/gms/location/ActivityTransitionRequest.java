// Stand-in for the Play services class ActivityTransitionRequest, backed by a plain list of ActivityTransition.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The transitions a caller asks to be told about. */
public final class ActivityTransitionRequest {

    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        if (transitions == null || transitions.isEmpty()) {
            throw new IllegalArgumentException("transitions must not be null or empty");
        }
        this.transitions = Collections.unmodifiableList(new ArrayList<>(transitions));
    }
}
