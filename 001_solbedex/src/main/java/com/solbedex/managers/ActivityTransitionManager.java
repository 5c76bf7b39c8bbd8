/*
 * Subscribes to activity recognition transitions for five activity types and reduces them to a
 * two-value idle/moving state for a single listener. getInstance keeps one shared instance.
 * startTracking registers a runtime receiver for a private action, seeds the listener with IDLE,
 * then asks the recognition client to deliver transition results through the PendingIntent built
 * in the constructor. TransitionReceiver keeps only the last event of each result and forwards it
 * through notifyState. stopTracking removes the receiver and the updates and drops the listener;
 * the `registered` flag gates start and stop so repeated calls do nothing.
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

    /**
     * Receives only STATE_IDLE or STATE_MOVING. Delivery comes from the broadcast receiver, which
     * Android runs on the main thread when registered without a handler.
     */
    public interface ActivityStateListener {
        void onActivityStateChanged(ActivityState activityState);
    }

    private final String tag = ActivityTransitionManager.class.getSimpleName();
    /**
     * The same action string is used for the PendingIntent's Intent, the IntentFilter and the
     * check in onReceive, so all three must stay identical or results are never delivered.
     */
    private final String receiverAction = "com.solbedexTRANSITIONS_RECEIVER_ACTION";

    private PendingIntent pendingIntent;
    private TransitionReceiver receiver;
    private Context context;
    private ActivityStateListener listener = null;
    /**
     * Set only between a successful startTracking entry and stopTracking or a failed request.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * every unregister is guarded by this flag.
     */
    private boolean registered = false;
    private static ActivityTransitionManager instance;

    /**
     * Lazily created and not synchronized. The context from the first call is kept for the life of
     * the process, and context arguments on later calls are ignored.
     */
    public static ActivityTransitionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityTransitionManager(context);
        }
        return instance;
    }

    private ActivityTransitionManager(Context context) {
        this.context = context;
        receiver = new TransitionReceiver();
        Intent myIntent = new Intent(receiverAction);
        // Request code 0 and the same flags mean every call with this action yields the same
        // PendingIntent, so stopTracking removes exactly the updates registered here. It is
        // mutable from API 31 because the system fills in the transition result.
        pendingIntent = PendingIntent.getBroadcast(this.context, 0, myIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * The receiver is registered before updates are requested. The listener is stored before the
     * IDLE notification so that notification reaches it.
     */
    public final void startTracking(ActivityStateListener listener) {
        //if tracking has already started - prevent
        if (registered) {
            return;
        }
        registered = true;
        this.listener = listener;
        context.registerReceiver(receiver, new IntentFilter(receiverAction));
        // The listener starts in the idle state before any transition has been reported.
        notifyState(ActivityState.STATE_IDLE);
        ActivityRecognitionClient client = ActivityRecognition.getClient(context);
        // Both ENTER and EXIT are requested for each type, but the receiver acts only on ENTER
        // events.
        List<ActivityTransition> transitions = new ArrayList<>();
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
        // If the request fails, the receiver is unregistered and the flag cleared, so startTracking
        // can be called again.
        Task<Void> task = client.requestActivityTransitionUpdates(request, pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {

            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Checks the flag again because stopTracking may already have unregistered the
                // receiver before this failure arrives.
                if (registered) {
                    context.unregisterReceiver(receiver);
                    registered = false;
                }
            }
        });
    }

    /**
     * The receiver is unregistered at once, while removing the updates runs asynchronously and its
     * outcome is ignored. The listener and flag are cleared synchronously, so startTracking can be
     * called again right away.
     */
    public final void stopTracking() {
        if (!registered) {
            return;
        }
        context.unregisterReceiver(receiver);
        Task<Void> task = ActivityRecognition.getClient(context).removeActivityTransitionUpdates(pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {

            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

            }
        });
        listener = null;
        registered = false;
    }

    private void notifyState(ActivityState state) {
        if (listener == null) {
            return;
        }
        listener.onActivityStateChanged(state);
    }


    public enum ActivityState {
        STATE_IDLE,
        STATE_MOVING;

        public static ActivityState[] copyValues() {
            return values().clone();
        }
    }

    /**
     * An inner (non-static) class, so it reads the outer receiverAction and reports through the
     * outer notifyState.
     */
    final class TransitionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.equals(receiverAction, intent.getAction())) {
                return;
            }
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                if (result == null) {
                    return;
                }
                List<ActivityTransitionEvent> events = result.getTransitionEvents();
                if (events.isEmpty()) {
                    return;
                }
                // Only the newest event counts. For example, a result of [WALKING EXIT, STILL
                // ENTER] gives IDLE, and a result of [STILL EXIT] alone is ignored.
                ActivityTransitionEvent event = events.get(events.size() - 1);
                if (event.getTransitionType() != ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                    return;
                }
                // Any entered type other than STILL maps to MOVING. For example, ON_BICYCLE ENTER
                // gives STATE_MOVING.
                switch (event.getActivityType()) {
                    case DetectedActivity.STILL:
                        notifyState(ActivityState.STATE_IDLE);
                        break;
                    default:
                        notifyState(ActivityState.STATE_MOVING);
                        break;
                }
            }
        }
    }

}
