/*
 * Subscribes to Google Play services activity transitions for still, walking, in-vehicle, bicycle
 * and running, and reduces them to a two-value state, idle or moving, for a single listener.
 * startUpdates registers a broadcast receiver and asks for updates through a PendingIntent whose
 * action matches that receiver's filter. stopUpdates unregisters the receiver, removes the updates
 * and clears the listener. The shared instance keeps a started flag, so a repeated start does not
 * register twice, and a failed request goes through stopUpdates so that a later start can try
 * again.
 */
package com.solbedex.managers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionManager {

    final String tag = ActivityTransitionManager.class.getSimpleName();
    private static ActivityTransitionManager instance;

    /**
     * Taken from the first getInstance call; it is used to register and unregister the receiver
     * and to reach the recognition client.
     */
    private Context context;
    /**
     * Built once, and the same PendingIntent is passed to both request and remove, so
     * removeActivityTransitionUpdates matches the earlier request.
     */
    private PendingIntent pendingIntent;
    private TransitionReceiver transitionReceiver;
    private final String actionName = "com.solbedexTRANSITIONS_RECEIVER_ACTION";
    boolean debugEnabled = false;

    /**
     * True from a successful start until stopUpdates runs; it guards against registering the
     * receiver twice and against unregistering a receiver that was never registered.
     */
    private boolean started = false;
    private ActivityStateListener listener = null;

    /**
     * Later calls return the existing instance and ignore the context they pass.
     */
    public static ActivityTransitionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityTransitionManager(context);
        }
        return instance;
    }

    private ActivityTransitionManager(Context context) {
        this.context = context;
        transitionReceiver = new TransitionReceiver();
        Intent intent = new Intent(actionName);
        // Request code 0, mutable from Android 12 so the transition result can be filled in; the
        // same action string is used for the receiver's filter, so broadcasts from this
        // PendingIntent reach TransitionReceiver.
        pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    /**
     * The listener is replaced before the started check, so a call while already running swaps in
     * the new listener (or null) and immediately reports STATE_IDLE to it without re-subscribing.
     * A null listener when not yet started does nothing.
     */
    public final void startUpdates(ActivityStateListener l) {
        this.listener = l;
        if (started) {
            notifyState(ActivityState.STATE_IDLE);
            return;
        }
        if (l == null) return;
        // Set before the asynchronous request is made, so a second call made while the request is
        // still pending takes the already-started branch.
        started = true;
        // Registered before the request is made, so a transition broadcast that arrives quickly
        // already has a receiver.
        context.registerReceiver(transitionReceiver, new IntentFilter(actionName));
        ActivityRecognitionClient activityRecognitionClient = ActivityRecognition.getClient(context);
        // Ten transitions are listed, an ENTER and an EXIT for each of five activity types,
        // although TransitionReceiver only acts on ENTER events.
        List<ActivityTransition> transitions = new ArrayList<>();
        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        transitions.add(
            new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        // The result arrives asynchronously; transition events are then delivered as broadcasts
        // through pendingIntent and not through this Task.
        Task<Void> task = activityRecognitionClient.requestActivityTransitionUpdates(
            new ActivityTransitionRequest(transitions), pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public final void onSuccess(Void result) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public final void onFailure(@NonNull Exception e) {
                // Stopping tells the listener STATE_IDLE and lets a later startUpdates try again.
                stopUpdates();
            }
        });
    }

    /**
     * Does nothing unless started. The listener gets a final STATE_IDLE before it is cleared
     * below.
     */
    public final void stopUpdates() {
        if (!started) return;

        notifyState(ActivityState.STATE_IDLE);

        // Unregistering here means any transition broadcast still in flight is no longer delivered
        // to this receiver. The removal call that follows is asynchronous, and its result is
        // ignored.
        context.unregisterReceiver(transitionReceiver);
        Task<Void> task = ActivityRecognition.getClient(context)
            .removeActivityTransitionUpdates(pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public final void onSuccess(Void result) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public final void onFailure(@NonNull Exception e) {
            }
        });
        // Clearing the listener and the flag here allows a later startUpdates to register and
        // request again.
        this.listener = null;
        started = false;
    }

    /**
     * When no listener is set, the state is dropped.
     */
    private void notifyState(ActivityState state) {
        if (listener != null) {
            listener.onActivityStateChanged(state);
        }
    }

    public enum ActivityState {
        STATE_IDLE,
        STATE_MOVING;

        /**
         * Returns a separate array, so a caller can change it without affecting the enum.
         */
        public static ActivityState[] valuesCopy() {
            return values().clone();
        }
    }

    /**
     * An inner class, so it reads the manager's actionName and calls notifyState on the enclosing
     * instance.
     */
    final class TransitionReceiver extends BroadcastReceiver {

        public final void onReceive(Context context, Intent intent) {

            List<ActivityTransitionEvent> events;
            ActivityTransitionEvent last;

            // Ignores any intent whose action does not match the one set in the PendingIntent, and
            // then any intent that carries no transition result.
            if (!TextUtils.equals(actionName, intent.getAction())) {
                return;
            }

            if (!ActivityTransitionResult.hasResult(intent)) {
                return;
            }

            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result == null) {
                return;
            }

            events = result.getTransitionEvents();
            if (events.isEmpty()) {
                return;
            }
            // Only the last event in each broadcast batch is used. For example, [WALKING enter,
            // STILL enter] reports STATE_IDLE, while [STILL enter, WALKING exit] reports nothing
            // because the last event is an EXIT.
            last = events.get(events.size() - 1);

            // only the most recent ENTER transition changes the state
            if (last.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                // STILL maps to idle; an ENTER into any of the other four requested types
                // (walking, in vehicle, bicycle, running) maps to moving.
                if (last.getActivityType() == DetectedActivity.STILL) {
                    ActivityTransitionManager.this.notifyState(ActivityState.STATE_IDLE);
                } else {
                    ActivityTransitionManager.this.notifyState(ActivityState.STATE_MOVING);
                }
            }

        }
    }

    /**
     * Called synchronously from startUpdates and stopUpdates, and from
     * TransitionReceiver.onReceive when a transition broadcast arrives.
     */
    public interface ActivityStateListener {

        void onActivityStateChanged(ActivityState state);

    }
}
