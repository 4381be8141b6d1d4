package com.beldalio.cardverify.ui.base.result

import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.VerifyConfig
import com.beldalio.scan.framework.AggregateResultListener
import com.beldalio.scan.framework.StatefulResultHandler
import com.beldalio.scan.framework.util.ItemTotalCounter
import com.beldalio.scan.payment.ml.SSDOcr

/**
 * The state machine of the main loop. Each frame's number is compared with the required IIN and
 * last four: a matching number moves the state from NotFound through FoundShort and FoundLong to
 * Correct as more frames agree on it, and any other number gives Wrong. Frames without a number
 * leave the state as it is. Correct ends the loop with the agreed number and the frames saved
 * with it.
 */
class MainLoopAggregator(
    private val listener: AggregateResultListener<InterimResult, FinalResult>,
    private val requiredIin: String?,
    private val requiredLastFour: String?
) : StatefulResultHandler<SSDOcr.Input, Any, SSDOcr.Prediction, Boolean>(Unit) {

    enum class State { NotFound, FoundShort, FoundLong, Correct, Wrong }

    data class InterimResult(val state: State, val pan: String?)

    data class FinalResult(val pan: String, val savedFrames: Collection<SavedFrame>)

    private val panCounter = ItemTotalCounter<String>()
    private val savedFrames = mutableListOf<SavedFrame>()
    private var scanState = State.NotFound

    private fun matchesRequiredCard(pan: String) =
        (requiredIin == null || pan.startsWith(requiredIin)) &&
            (requiredLastFour == null || pan.endsWith(requiredLastFour))

    /**
     * Returns true once the result is final.
     */
    override suspend fun onResult(result: SSDOcr.Prediction, data: SSDOcr.Input): Boolean {
        val pan = result.pan
        if (pan != null) {
            if (matchesRequiredCard(pan)) {
                val agreement = panCounter.countItem(pan)
                if (savedFrames.size < VerifyConfig.MAX_SAVED_FRAMES) {
                    savedFrames.add(SavedFrame(pan, data, result.details))
                }
                scanState = when {
                    agreement >= VerifyConfig.DESIRED_PAN_AGREEMENT -> State.Correct
                    agreement >= VerifyConfig.PAN_AGREEMENT_FOUND_LONG -> State.FoundLong
                    else -> State.FoundShort
                }
            } else {
                scanState = State.Wrong
            }
        }

        listener.onInterimResult(InterimResult(scanState, pan))
        if (scanState != State.Correct) return false

        val agreedPan = panCounter.getHighestCountItem()!!.second
        listener.onResult(FinalResult(agreedPan, savedFrames.filter { it.pan == agreedPan }))
        return true
    }
}
