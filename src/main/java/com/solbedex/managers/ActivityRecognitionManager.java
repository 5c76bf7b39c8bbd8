/*
 * Tracks whether the user is still or moving, using Play services activity transitions, and
 * reports the result to a single listener. getInstance creates one shared manager.
 * startActivityRecognition registers a runtime receiver for a private action, reports idle at
 * once, then asks Play services to deliver transition results to a PendingIntent that broadcasts
 * that action. TransitionsReceiver extracts each result, only its last event is considered, and an
 * ENTER into STILL maps to idle while an ENTER into any other requested type maps to moving.
 * stopActivityRecognition undoes both registrations and drops the listener, and mStarted makes a
 * repeated start or stop do nothing.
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

public class ActivityRecognitionManager {

    private final String TAG = ActivityRecognitionManager.class.getSimpleName();
    /**
     * The PendingIntent's intent, the receiver's IntentFilter and the check in onReceive all use
     * this string, so all three must stay equal or transition broadcasts are dropped.
     */
    private final String TRANSITIONS_RECEIVER_ACTION = "com.solbedexTRANSITIONS_RECEIVER_ACTION";
    /**
     * Created on the first getInstance call and kept for the process, so a context passed to any
     * later call is ignored.
     */
    private static ActivityRecognitionManager mInstance = null;
    private PendingIntent mPendingIntent;
    private TransitionsReceiver mTransitionsReceiver;
    /**
     * Set once a non-null listener is accepted and cleared at the end of stopActivityRecognition.
     * Guarding both methods with it matters because unregistering a receiver that is not
     * registered throws.
     */
    private boolean mStarted = false;
    private Context mContext = null;
    /**
     * Null whenever recognition is stopped, so updateActivityState then drops state changes
     * instead of calling out.
     */
    private ActivityStateListener mStateListener = null;

    public enum ActivityState {
        STATE_IDLE,
        STATE_MOVING
    }

    public interface ActivityStateListener {
        void onActivityStateChanged(ActivityState aState);
    }

    /**
     * The context from the very first call is used for every later receiver registration and Play
     * services request.
     */
    public static ActivityRecognitionManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance  = new ActivityRecognitionManager(context);
        }
        return mInstance;
    }

    /**
     * The receiver and PendingIntent are built once here and reused by every start and stop cycle.
     */
    private ActivityRecognitionManager(Context context) {
        mContext = context;
        mTransitionsReceiver = new TransitionsReceiver();
        // create PendingIntent for user activity transitions
        Intent intent = new Intent(TRANSITIONS_RECEIVER_ACTION);
        // Request code 0, mutable from Android 12 so the transition result can be filled in; the
        // same PendingIntent is used to request and to remove updates, so both calls target one
        // registration.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    /**
     * Returns without side effects if already started or if the listener is null. Otherwise the
     * receiver is registered before transitions are requested, so no delivered broadcast can
     * arrive unhandled.
     */
    public void startActivityRecognition(ActivityStateListener listener) {
        if (mStarted) {
            return;
        }

        if (listener == null) {
            return;
        }

        mStarted = true;
        // The listener is stored before the initial idle report, because updateActivityState only
        // calls a non-null listener.
        mStateListener = listener;

        // set activity transitions receiver
        mContext.registerReceiver(mTransitionsReceiver, new IntentFilter(TRANSITIONS_RECEIVER_ACTION));

        // send current state immediately
        updateActivityState(ActivityState.STATE_IDLE);

        // register for activity transitions
        Task<Void> task = ActivityRecognition.getClient(mContext).requestActivityTransitionUpdates(createTransitionsRequest(), mPendingIntent);
        // Neither callback acts on the outcome, so the manager counts as started whether the
        // request succeeds or fails.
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
    }

    /**
     * Removes updates with the same PendingIntent that was used to request them.
     */
    public void stopActivityRecognition() {
        if (!mStarted) {
            return;
        }

        // deregister transitions receiver
        mContext.unregisterReceiver(mTransitionsReceiver);

        // deregister from activity transitions
        Task<Void> task = ActivityRecognition.getClient(mContext).removeActivityTransitionUpdates(mPendingIntent);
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

        mStateListener = null;
        mStarted = false;
    }

    /**
     * Requests ENTER and EXIT for five activity types, ten transitions in all. EXIT events are
     * still delivered but handleActivityTransitionEvent ignores them.
     */
    private ActivityTransitionRequest createTransitionsRequest() {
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

        return new ActivityTransitionRequest(transitions);
    }

    /**
     * A result can batch several events, and only the last one counts. For example, [ENTER
     * WALKING, EXIT WALKING, ENTER STILL] gives idle, while [ENTER STILL, EXIT STILL] ends on an
     * EXIT and changes nothing.
     */
    private void handleActivityTransitionResult(ActivityTransitionResult result) {
        List<ActivityTransitionEvent> eventList = result.getTransitionEvents();
        if (!eventList.isEmpty()) {
            // use only the latest event
            ActivityTransitionEvent event = eventList.get(eventList.size() - 1);
            handleActivityTransitionEvent(event);
        }
    }

    private void handleActivityTransitionEvent(ActivityTransitionEvent event) {
        if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
            // get activity type
            int activityType = event.getActivityType();
            switch (activityType) {
                case DetectedActivity.STILL:
                    updateActivityState(ActivityState.STATE_IDLE);
                    break;
                // Covers WALKING, IN_VEHICLE, ON_BICYCLE and RUNNING, the only other types
                // requested.
                default:
                    updateActivityState(ActivityState.STATE_MOVING);
                    break;
            }
        }
    }

    /**
     * Nothing is deduplicated: the idle sent on start can be followed by another idle when ENTER
     * STILL arrives.
     */
    private void updateActivityState(ActivityState newState) {
        if (mStateListener != null) {
            mStateListener.onActivityStateChanged(newState);
        }
    }

    /**
     * A non-static inner class, so it can reach the manager's private handlers and its action
     * constant.
     */
    class TransitionsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.equals(TRANSITIONS_RECEIVER_ACTION, intent.getAction())) {
                return;
            }

            // Broadcasts of this action that carry no transition data are skipped.
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                if (result != null) {
                    handleActivityTransitionResult(result);
                }
            }
        }
    }
}
