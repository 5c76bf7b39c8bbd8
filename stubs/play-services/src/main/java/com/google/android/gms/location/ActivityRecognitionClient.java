// Stand-in for the Play services class ActivityRecognitionClient, backed by a static in-process set of registered PendingIntents.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records which PendingIntents asked for activity transitions. Nothing detects activities here:
 * a test sees the registrations with {@link #getRegisteredPendingIntents()} and delivers a
 * result itself (see {@link ActivityTransitionResult#EXTRA}).
 */
public class ActivityRecognitionClient {

    private static final Set<PendingIntent> REGISTERED = new LinkedHashSet<>();

    ActivityRecognitionClient() {
    }

    /** Registers {@code pendingIntent}; the returned task has already succeeded. */
    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        if (request == null || pendingIntent == null) {
            throw new IllegalArgumentException("request and pendingIntent must not be null");
        }
        synchronized (REGISTERED) {
            REGISTERED.add(pendingIntent);
        }
        return Task.forResult(null);
    }

    /** Drops {@code pendingIntent}; the returned task has already succeeded. */
    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.remove(pendingIntent);
        }
        return Task.forResult(null);
    }

    /** A copy of the PendingIntents registered now, in registration order. */
    public static Set<PendingIntent> getRegisteredPendingIntents() {
        synchronized (REGISTERED) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(REGISTERED));
        }
    }
}
