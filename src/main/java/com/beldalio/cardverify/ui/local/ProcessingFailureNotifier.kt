/*
 * Reports a failed completion loop to a listener by sending it one invalid result whose reason
 * wraps the throwable given at construction.
 */
package com.beldalio.cardverify.ui.local

import com.beldalio.cardverify.ui.local.result.CompletionLoopListener
import com.beldalio.cardverify.ui.local.result.CompletionLoopResult
import com.beldalio.cardverify.ui.local.result.InvalidReason
import kotlinx.coroutines.CoroutineScope

/**
 * Notifies the listener that the card completion loop processor failed.
 */
private class ProcessingFailureNotifier(
    private val listener: CompletionLoopListener,
    private val exception: Throwable
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Passing false marks the result invalid, and each invocation builds and sends a new
        // result.
        listener.onCompletionLoopDone(
            CompletionLoopResult(
                false,
                InvalidReason.ProcessingFailure(exception)
            ),
        )
    }
}
