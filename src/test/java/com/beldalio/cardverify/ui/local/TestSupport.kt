/*
 * Helpers shared by CardVerifyActivityTest: a wait that pumps the main looper, a verify screen
 * that logs each state it displays, and a result handler that logs each callback as a list.
 */
package com.beldalio.cardverify.ui.local

import android.os.Looper
import com.beldalio.scan.ui.SimpleScanActivity.ScanState
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, while background work goes on. */
fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The condition is checked right after each idle, so one that holds at the deadline still
    // returns. Otherwise check throws IllegalStateException "timed out".
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // The pause between polls lets background coroutines make progress.
        Thread.sleep(10)
    }
}

/** The verify screen, recording each state it shows. */
class StateRecordingActivity : CardVerifyActivity() {
    val states = CopyOnWriteArrayList<ScanState>()

    override fun displayState(newState: ScanState, previousState: ScanState?) {
        states.add(newState)
        super.displayState(newState, previousState)
    }
}

/** Records each call of [CardVerifyActivity.parseVerifyResult], as a name and its arguments. */
class RecordingHandler : CardVerifyActivityResultHandler {
    /**
     * Each entry starts with the callback's name. A cardScanned entry has eight elements: the
     * name, then all seven arguments in order.
     */
    val calls = mutableListOf<List<Any?>>()

    override fun cardScanned(
        pan: String,
        name: String?,
        expiryMonth: String?,
        expiryYear: String?,
        cardIsValid: Boolean,
        invalidReason: String?,
        invalidDetails: String?
    ) {
        calls.add(listOf("cardScanned", pan, name, expiryMonth, expiryYear, cardIsValid, invalidReason, invalidDetails))
    }

    override fun userCanceled() { calls.add(listOf("userCanceled")) }

    override fun userMissingCard() { calls.add(listOf("userMissingCard")) }

    override fun analyzerFailure() { calls.add(listOf("analyzerFailure")) }

    override fun canceledUnknown() { calls.add(listOf("canceledUnknown")) }
}
