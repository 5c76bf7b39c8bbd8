/*
 * Runs a ListenableFuture's result into a coroutine: it resumes the continuation with the value,
 * cancels it if the future was cancelled, and otherwise resumes it with the failure.
 */
package com.solbedex.services

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class FutureContinuationRunnable(
    private val continuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>
) : Runnable {
    override fun run() {
        try {
            // If run before the future completes, get() blocks the calling thread until it does.
            continuation.resume(future.get())
        } catch (throwable: Throwable) {
            // Unwraps wrappers such as ExecutionException to their cause and falls back to the
            // throwable itself when no cause is set.
            val cause = throwable.cause ?: throwable
            if (throwable is CancellationException) {
                continuation.cancel(cause)
            } else {
                continuation.resumeWithException(cause)
            }
        }
    }
}
