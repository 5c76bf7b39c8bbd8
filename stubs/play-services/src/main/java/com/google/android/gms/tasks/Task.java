// Stand-in for the Play services class Task, backed by a result that is already there (no threads, no queue).
package com.google.android.gms.tasks;

/**
 * The outcome of an operation that the stand-in has already finished, successfully, when it hands
 * the task out. Success listeners are called at once, on the calling thread; failure listeners
 * never are.
 */
public final class Task<T> {

    private final T result;

    private Task(T result) {
        this.result = result;
    }

    /** A task that finished successfully with {@code result}. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }

    /** Never called back: stand-in tasks do not fail. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
