package com.solbedex.callbacks;

import com.solbedex.classes.SolbedexError;

/**
 * Receives lifecycle notifications from the service: start, stop, and failures reported as a
 * SolbedexError.
 */
public interface SolbedexServiceCallback {
    void onStarted();
    void onStopped();
    void onError(SolbedexError error);
}
