// Stand-in for the Play services interface OnSuccessListener, backed by the stand-in Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
