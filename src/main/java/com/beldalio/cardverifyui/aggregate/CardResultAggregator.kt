/*
 * Gathers per-frame analyzer results for a card verification completion loop and reduces them to
 * one result for a CompletionLoopListener. Each frame appends its object-detect and bob
 * predictions to lists and tallies any name and expiry it read. Sticky flags record whether either
 * model ever produced output. When processing ends, normally or early, the same validation and
 * most-agreed name and expiry logic runs, and sendResult passes a CompletionLoopResult to the
 * listener.
 */
package com.beldalio.cardverifyui.aggregate

import android.content.Context
import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.VerifyConfig
import com.beldalio.cardverify.ui.local.result.CompletionLoopListener
import com.beldalio.cardverify.ui.local.result.CompletionLoopResult
import com.beldalio.cardverify.ui.local.result.InvalidReason
import com.beldalio.cardverifyui.analyzer.CardVerifyAnalyzer
import com.beldalio.cardverifyui.detection.ObjectDetect.ModelPrediction
import com.beldalio.cardverifyui.detection.BobAnalyzer.Prediction as BobPrediction
import com.beldalio.scan.framework.TerminatingResultHandler
import com.beldalio.scan.framework.time.Duration
import com.beldalio.scan.framework.util.FrameRateTracker
import com.beldalio.scan.framework.util.ItemCounter
import com.beldalio.scan.framework.util.ItemTotalCounter
import com.beldalio.scan.framework.util.clamp
import com.beldalio.scan.payment.ml.ExpiryDetect

/**
 * capacity only pre-sizes the two prediction lists; null keeps the default ArrayList sizing. pan
 * is used only by checkCardPresence during validation.
 */
internal class CardResultAggregator(
    val context: Context,
    val pan: String?,
    val listener: CompletionLoopListener,
    capacity: Int?
) : TerminatingResultHandler<SavedFrame, Unit, CardVerifyAnalyzer.Result>(Unit) {

    /**
     * Built lazily, so it is first created when the first frame is tracked.
     */
    private val frameRateTracker by lazy {
        FrameRateTracker("cardverify_completion_loop_aggregator", notifyInterval = Duration.ZERO)
    }

    private val objectDetectResults: MutableList<ModelPrediction> =
        if (capacity != null) ArrayList<ModelPrediction>(capacity) else ArrayList<ModelPrediction>()
    private val bobResults: MutableList<BobPrediction> =
        if (capacity != null) ArrayList<BobPrediction>(capacity) else ArrayList<BobPrediction>()

    private val nameCounter: ItemCounter<String> = ItemTotalCounter<String>()
    private val expiryCounter: ItemCounter<ExpiryDetect.Expiry> = ItemTotalCounter<ExpiryDetect.Expiry>()

    private var hasObjectDetectResult = false
    private var hasBobResult = false

    override suspend fun onResult(result: CardVerifyAnalyzer.Result, frame: SavedFrame) =
        processFrameResult(result)

    private suspend fun processFrameResult(input: CardVerifyAnalyzer.Result) {
        // Once any frame carries a result these flags stay true, even if later frames lack one.
        hasObjectDetectResult = hasObjectDetectResult || null != input.objectResult
        hasBobResult = hasBobResult || null != input.bobResult

        input.objectResult?.let { objectDetectResults.add(it) }
        input.bobResult?.let { bobResults.add(it) }

        // Name and expiry are counted independently, so a frame with only a name still adds to the
        // name tally.
        input.nameAndExpiryPrediction?.let {
            it.name?.let { foundName ->
                nameCounter.countItem(foundName)
            }
            it.expiry?.let { expiry ->
                expiryCounter.countItem(expiry)
            }
        }

        frameRateTracker.trackFrameProcessed()
    }

    override suspend fun onAllDataProcessed() {
        val validation = computeValidation()
        // The null-safe second leaves expiry month and year null when the counter returns no item
        // for the required agreement.
        val expiry = expiryCounter.getHighestCountItem(VerifyConfig.MINIMUM_EXPIRY_AGREEMENT)?.second

        sendResult(
            isCardValid = validation.isCardValid,
            invalidReason = validation.invalidReason,
            expiryMonth = expiry?.month,
            expiryYear = expiry?.year,
            name = nameCounter.getHighestCountItem(VerifyConfig.MINIMUM_NAME_AGREEMENT)?.second
        )
    }

    /**
     * Uses the same logic as onAllDataProcessed, so an early stop still reports from the frames
     * gathered so far.
     */
    override suspend fun onTerminatedEarly() {
        val validation = computeValidation()
        val expiry = expiryCounter.getHighestCountItem(VerifyConfig.MINIMUM_EXPIRY_AGREEMENT)?.second

        sendResult(
            isCardValid = validation.isCardValid,
            invalidReason = validation.invalidReason,
            expiryMonth = expiry?.month,
            expiryYear = expiry?.year,
            name = nameCounter.getHighestCountItem(VerifyConfig.MINIMUM_NAME_AGREEMENT)?.second
        )
    }

    /**
     * Compute the card validation result.
     */
    private suspend fun computeValidation(): CardValidationResult {
        // Per frame: screen 0.6, print 0.2 and card 0.9 give (0.6 + 0.2 - 0.9) / 8 = -0.0125, and
        // the frames are then averaged. With no bob results the mean defaults to 1.
        val bobMeanNormalized = if (bobResults.isNotEmpty()) {
            bobResults.map { (it.screenConfidence + it.printConfidence - it.cardConfidence) / 8 }.average().toFloat()
        } else {
            1f
        }
        // factor in correction for average range
        val bobAvg = 0.3f + bobMeanNormalized
        // The example gives 0.3 - 0.0125 = 0.2875, which stays within [0, 0.9]. The empty-list
        // default gives 1.3, which clamps to 0.9.
        val bobClamped = clamp(bobAvg, 0f, 0.9f)

        // Because the 0.9 ceiling is above 0.3, this holds exactly when the mean is positive, for
        // example 0.2875 fails. With no bob results it always passes.
        val bobIsValid = bobClamped > 0.3f

        val objectDetectIsValid = checkCardPresence(context, objectDetectResults, pan)

        // A check that passes although its model produced no results is reported as a download
        // failure. With no bob results, the default makes bobIsValid true, so this branch is
        // taken.
        return if ((!hasObjectDetectResult && objectDetectIsValid) || (!hasBobResult && bobIsValid)) {
            CardValidationResult(
                false,
                InvalidReason.ModelDownloadFailure,
                objectDetectResults.toList(),
                bobResults.toList()
            )
        } else if (!objectDetectIsValid || !bobIsValid) {
            // The card is reported valid only when both the object-detect check and the bob check
            // are true.
            CardValidationResult(
                false,
                InvalidReason.ValidationFailure,
                objectDetectResults.toList(),
                bobResults.toList()
            )
        } else {
            // toList snapshots the lists, so later appends do not change this result.
            CardValidationResult(true, null, objectDetectResults.toList(), bobResults.toList())
        }
    }

    private suspend fun sendResult(
        isCardValid: Boolean,
        invalidReason: InvalidReason?,
        expiryMonth: String?,
        expiryYear: String?,
        name: String?
    ) {
        // The predictions are snapshotted again here, so the listener gets lists that this
        // aggregator does not keep mutating.
        val completionResult = CompletionLoopResult(
            isCardValid = isCardValid,
            invalidReason = invalidReason,

            objectDetectPrediction = objectDetectResults.toList(),
            bobPrediction = bobResults.toList(),

            expiryMonth = expiryMonth,
            expiryYear = expiryYear,
            cardholderName = name
        )

        listener.onCompletionLoopDone(completionResult)
    }

    /**
     * invalidReason is null only in the valid case built by computeValidation.
     */
    data class CardValidationResult(
        val isCardValid: Boolean,
        val invalidReason: InvalidReason?,
        val objectDetectResults: List<ModelPrediction>,
        val bobResults: List<BobPrediction>
    )
}
