// Stand-in for the Play services class ActivityRecognition, backed by the stand-in ActivityRecognitionClient.
package com.google.android.gms.location;

import android.content.Context;

/** Entry point for activity transition updates. */
public final class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
