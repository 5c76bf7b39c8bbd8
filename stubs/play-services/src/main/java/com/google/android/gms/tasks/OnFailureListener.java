// Stand-in for the Play services interface OnFailureListener, backed by the stand-in Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
