/*
 * Gathers per-frame analyzer results from the completion loop and gives the listener one summary
 * when the loop stops. Each onResult call appends object and bob predictions to two lists, tallies
 * names and expiries, and forwards the frame to the listener. On a normal or early end, the
 * counters choose the most agreed name and expiry, which are reported with both lists.
 */
package com.beldalio.cardverifyui.completionloop

import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.VerifyConfig
import com.beldalio.cardverifyui.analyzer.CardVerifyAnalyzer
import com.beldalio.cardverifyui.detection.ObjectDetect
import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.scan.framework.TerminatingResultHandler
import com.beldalio.scan.framework.time.Duration
import com.beldalio.scan.framework.util.FrameRateTracker
import com.beldalio.scan.framework.util.ItemCounter
import com.beldalio.scan.framework.util.ItemTotalCounter
import com.beldalio.scan.payment.ml.ExpiryDetect

/**
 * Collects the results of the completion loop, counting names and expiry dates so that the
 * most agreed upon values are reported once the loop ends.
 */
class CompletionLoopAggregator(
    private val listener: CompletionLoopListener,
    initialCapacity: Int?
) : TerminatingResultHandler<SavedFrame, Unit, CardVerifyAnalyzer.Result>(Unit) {
    private val frameRateTracker by lazy {
        FrameRateTracker(
            "cardverify_completion_loop_aggregator",
            notifyInterval = Duration.ZERO
        )
    }

    /**
     * When a capacity is given the list is presized to it; otherwise a default ArrayList grows as
     * frames arrive.
     */
    val objectDetections = if (initialCapacity != null) {
        ArrayList<ObjectDetect.ModelPrediction>(initialCapacity)
    } else {
        ArrayList()
    }

    val bobDetections = if (initialCapacity != null) {
        ArrayList<BobAnalyzer.Prediction>(initialCapacity)
    } else {
        ArrayList()
    }

    /**
     * These count each distinct value across frames, so a name read in many frames outweighs a
     * one-off misread.
     */
    private val nameCounter: ItemCounter<String> = ItemTotalCounter()
    private val expiryCounter: ItemCounter<ExpiryDetect.Expiry> = ItemTotalCounter()

    override suspend fun onResult(result: CardVerifyAnalyzer.Result, frame: SavedFrame) {
        result.objectResult?.let { objectResult ->
            objectDetections.add(objectResult)
        }

        result.bobResult?.let { bobResult ->
            bobDetections.add(bobResult)
        }

        // Name and expiry are counted separately, so a frame with only one of them still adds to
        // that tally.
        result.nameAndExpiryPrediction?.let { prediction ->
            prediction.name?.let { name ->
                nameCounter.countItem(name)
            }

            prediction.expiry?.let { expiry ->
                expiryCounter.countItem(expiry)
            }
        }

        // This records one processed frame; the tracker is only built when the first result
        // arrives.
        frameRateTracker.trackFrameProcessed()

        listener.onFrameProcessed(result, frame)
    }

    override suspend fun onAllDataProcessed() {
        // A value is chosen only if its count meets the configured agreement minimum; .second
        // takes the item from the returned pair, so expiry stays null when no pair comes back.
        val expiry = expiryCounter.getHighestCountItem(VerifyConfig.MINIMUM_EXPIRY_AGREEMENT)?.second
        val name = nameCounter.getHighestCountItem(VerifyConfig.MINIMUM_NAME_AGREEMENT)?.second

        listener.onLoopCompleted(
            CompletionLoopResult(
                objectDetection = objectDetections,
                bobDetection = bobDetections,
                name = name,
                expiryMonth = expiry?.month,
                expiryYear = expiry?.year
            )
        )
    }

    /**
     * This reports the same way as onAllDataProcessed, so an early stop still passes on the names,
     * expiries and detections gathered so far.
     */
    override suspend fun onTerminatedEarly() {
        val expiry = expiryCounter.getHighestCountItem(VerifyConfig.MINIMUM_EXPIRY_AGREEMENT)?.second
        val name = nameCounter.getHighestCountItem(VerifyConfig.MINIMUM_NAME_AGREEMENT)?.second

        listener.onLoopCompleted(
            CompletionLoopResult(
                objectDetection = objectDetections,
                bobDetection = bobDetections,
                name = name,
                expiryMonth = expiry?.month,
                expiryYear = expiry?.year
            )
        )
    }
}
