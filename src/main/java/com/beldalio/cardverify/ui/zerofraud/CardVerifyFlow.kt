/*
 * Runs a second, finite pass of card verification over frames saved earlier and reports the
 * extracted name, expiry and an encoded request payload to a listener. launchCompletionLoop builds
 * model-backed analyzer factories and pools them. It then feeds the saved frames through a
 * FiniteAnalyzerLoop, whose aggregator callback and error callbacks each clear the loop state
 * before calling onCompletionLoopDone. The three nullable fields hold the running loop, its
 * analyzer pool and its job. They are shared between those callbacks and cancelFlow, so whichever
 * runs first tears the loop down. encryptedPayloadFromCompletionLoopResult builds the payload from
 * any result, including an empty one.
 */
package com.beldalio.cardverify.ui.zerofraud

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import com.beldalio.cardverify.ui.base.BaseCardVerifyFlow
import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.VerifyConfig
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.cardverifyui.analyzer.CardVerifyAnalyzer
import com.beldalio.cardverifyui.completionloop.CompletionLoopAggregator
import com.beldalio.cardverifyui.completionloop.CompletionLoopListener
import com.beldalio.cardverifyui.completionloop.CompletionLoopResult
import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.cardverifyui.detection.BobModelManager
import com.beldalio.cardverifyui.detection.ObjectDetect
import com.beldalio.cardverifyui.detection.ObjectDetectModelManager
import com.beldalio.cardverifyui.aggregate.encodeScanRequest
import com.beldalio.cardverify.ui.network.CardVerifyFlowListener
import com.beldalio.scan.framework.AggregateResultListener
import com.beldalio.scan.framework.AnalyzerLoopErrorListener
import com.beldalio.scan.framework.AnalyzerPool
import com.beldalio.scan.framework.Config
import com.beldalio.scan.framework.FiniteAnalyzerLoop
import com.beldalio.scan.framework.Stats
import com.beldalio.scan.framework.util.AppDetails
import com.beldalio.scan.framework.util.Device
import com.beldalio.scan.payment.TextDetectModelManager
import com.beldalio.scan.payment.analyzer.NameAndExpiryAnalyzer
import com.beldalio.scan.payment.card.PaymentCard
import com.beldalio.scan.payment.card.PaymentCardExpiry
import com.beldalio.scan.payment.card.PaymentCardUtils
import com.beldalio.scan.payment.ml.AlphabetDetect
import com.beldalio.scan.payment.ml.AlphabetDetectModelManager
import com.beldalio.scan.payment.ml.ExpiryDetect
import com.beldalio.scan.payment.ml.ExpiryDetectModelManager
import com.beldalio.scan.payment.ml.TextDetect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/**
 * Verification flow whose two flags choose which card fields the completion loop tries to read. It
 * passes null for the base class's first two arguments and hands the scan listeners straight to
 * the base class.
 */
@Keep
open class CardVerifyFlow(
    private val enableNameExtraction: Boolean,
    private val enableExpiryExtraction: Boolean,
    scanResultListener: AggregateResultListener<MainLoopAggregator.InterimResult, MainLoopAggregator.FinalResult>,
    scanErrorListener: AnalyzerLoopErrorListener
) : BaseCardVerifyFlow(null, null, scanResultListener, scanErrorListener) {

    /**
     * These three fields are non-null only while a completion loop is running. They are cleared on
     * completion, on failure and on cancelFlow.
     */
    private var completionLoopAnalyzerPool:
        AnalyzerPool<SavedFrame, *, CardVerifyAnalyzer.Result>? = null
    private var completionLoop: FiniteAnalyzerLoop<SavedFrame, *, CardVerifyAnalyzer.Result>? = null
    private var completionLoopJob: Job? = null

    /**
     * Must be called from a coroutine; it suspends while the models are fetched, one after
     * another, before any frame is analyzed. Frames are processed in coroutineScope, and results
     * arrive later through verifyResultListener.
     */
    open suspend fun launchCompletionLoop(
        pan: String?,
        context: Context,
        verifyResultListener: CardVerifyFlowListener,
        savedFrames: Collection<SavedFrame>,
        isFastDevice: Boolean,
        coroutineScope: CoroutineScope
    ) {
        // Checked before any model is fetched, so a flow that is already canceled loads nothing
        // and reports nothing.
        if (canceled) {
            return
        }

        // With the pipeline switched off, no model is loaded and the listener gets a payload built
        // from an empty result, with null name and expiry.
        if (!VerifyConfig.RUN_VERIFY_PIPELINE) {
            verifyResultListener.onCompletionLoopDone(
                null,
                null,
                null,
                encryptedPayloadFromCompletionLoopResult(context, pan, CompletionLoopResult()),
                2
            )
            return
        }

        val objectDetectFactory = ObjectDetect.Factory(
            context,
            ObjectDetectModelManager.fetchModel(context, true, true)
        )

        val bobModel = BobModelManager.fetchModel(context, true, true)
        val bobAnalyzerFactory = BobAnalyzer.BobAnalyzerFactory(
            context,
            bobModel
        )

        val textDetectFactory = TextDetect.Factory(
            context,
            TextDetectModelManager.fetchModel(context, true, true)
        )

        val alphabetDetectFactory = AlphabetDetect.Factory(
            context,
            AlphabetDetectModelManager.fetchModel(context, true, true)
        )

        val expiryDetectFactory = ExpiryDetect.Factory(
            context,
            ExpiryDetectModelManager.fetchModel(context, true, true)
        )

        // Name extraction needs both the flag and a fast device, while expiry depends only on its
        // flag. For example, enableNameExtraction true and isFastDevice false turns name reading
        // off.
        val nameAndExpiryAnalyzerFactory = NameAndExpiryAnalyzer.Factory(
            textDetectFactory,
            alphabetDetectFactory,
            expiryDetectFactory,
            enableNameExtraction && isFastDevice,
            enableExpiryExtraction
        )

        // The pan, which may be null, is given to the analyzers as well as to the payload, and the
        // three factories are combined into one per-frame analyzer.
        val completionLoopAnalyzerFactory = CardVerifyAnalyzer.CardVerifyAnalyzerFactory(
            pan,
            objectDetectFactory,
            bobAnalyzerFactory,
            nameAndExpiryAnalyzerFactory
        )

        // The pool is kept in a field so that the completion callback, the failure callbacks and
        // cancelFlow can all close its analyzers.
        val analyzerPool = AnalyzerPool.of(completionLoopAnalyzerFactory)
        completionLoopAnalyzerPool = analyzerPool

        // The aggregator is given the number of saved frames along with the listener that receives
        // each processed frame and the final result.
        val analyzerLoop = FiniteAnalyzerLoop(
            analyzerPool,
            CompletionLoopAggregator(
                object : CompletionLoopListener {
                    // State is cleared before the listener is called, so code the listener runs
                    // sees no loop in progress. The job is cancelled only if it is still active.
                    override suspend fun onLoopCompleted(completionLoopResult: CompletionLoopResult) {
                        completionLoop = null
                        completionLoopAnalyzerPool?.closeAllAnalyzers()
                        completionLoopAnalyzerPool = null
                        completionLoopJob?.takeIf { it.isActive }?.cancel()
                        completionLoopJob = null

                        verifyResultListener.onCompletionLoopDone(
                            completionLoopResult.name,
                            completionLoopResult.expiryMonth,
                            completionLoopResult.expiryYear,
                            encryptedPayloadFromCompletionLoopResult(context, pan, completionLoopResult),
                            2
                        )
                    }

                    override suspend fun onFrameProcessed(
                        analyzerResult: CardVerifyAnalyzer.Result,
                        frame: SavedFrame
                    ) {
                        // Only the frame is passed on for progress; the per-frame analyzer result
                        // is not used here.
                        verifyResultListener.onCompletionLoopFrameProcessed(frame)
                    }
                },
                savedFrames.size
            ),
            object : AnalyzerLoopErrorListener {
                // onCompletionLoopDone is a suspend call but this callback is not, so runBlocking
                // blocks the calling thread until the listener returns. A failure reports a
                // payload built from an empty CompletionLoopResult, with no name or expiry.
                override fun onAnalyzerFailure(t: Throwable): Boolean {
                    Log.e(Config.logTag, "Completion loop analyzer failure", t)
                    completionLoop = null
                    completionLoopAnalyzerPool?.closeAllAnalyzers()
                    completionLoopAnalyzerPool = null
                    // Unlike onLoopCompleted, this path drops the job reference without cancelling
                    // the job.
                    completionLoopJob = null
                    runBlocking {
                        verifyResultListener.onCompletionLoopDone(
                            null,
                            null,
                            null,
                            encryptedPayloadFromCompletionLoopResult(context, pan, CompletionLoopResult()),
                            2
                        )
                    }
                    return true
                }

                // Same teardown and empty-result report as onAnalyzerFailure, applied to failures
                // raised while handling results.
                override fun onResultFailure(t: Throwable): Boolean {
                    Log.e(Config.logTag, "Completion loop result failures", t)
                    completionLoop = null
                    completionLoopAnalyzerPool?.closeAllAnalyzers()
                    completionLoopAnalyzerPool = null
                    completionLoopJob = null
                    runBlocking {
                        verifyResultListener.onCompletionLoopDone(
                            null,
                            null,
                            null,
                            encryptedPayloadFromCompletionLoopResult(context, pan, CompletionLoopResult()),
                            2
                        )
                    }
                    return true
                }
            }
        )

        // The loop is stored before processing starts, so cancelFlow can reach it from here on; a
        // flow canceled while the models loaded is torn down instead. The job is stored so that
        // cancelFlow can cancel it if it is still active, unless the loop has already ended.
        completionLoop = analyzerLoop
        if (canceled) return cancelFlow()
        val job = analyzerLoop.process(savedFrames, coroutineScope)
        if (completionLoop === analyzerLoop) completionLoopJob = job
    }

    /**
     * The PaymentCard gets an expiry only when both month and year are present. For example, month
     * 7 with a null year gives a null expiry, while month 7 and year 2 give
     * PaymentCardExpiry(null, 7, 2). The issuer is derived from the pan, and the object and bob
     * detections are passed through unchanged, alongside the Stats ids and the device and app
     * details read from context.
     */
    fun encryptedPayloadFromCompletionLoopResult(
        context: Context,
        pan: String?,
        completionLoopResult: CompletionLoopResult
    ): String = encodeScanRequest(
        Stats.instanceId,
        Stats.scanId,
        Device.fromContext(context),
        AppDetails.fromContext(context),
        null,
        PaymentCard(
            pan,
            completionLoopResult.expiryMonth?.let { month -> completionLoopResult.expiryYear?.let { year ->
                PaymentCardExpiry(null, month, year)
            } },
            PaymentCardUtils.getCardIssuer(pan),
            null,
            completionLoopResult.name
        ),
        completionLoopResult.objectDetection,
        completionLoopResult.bobDetection,
        null
    )

    /**
     * Each step is null-guarded, so this works whether or not a completion loop is running. That
     * includes the call from launchCompletionLoop when cancellation arrives while the models load.
     */
    override fun cancelFlow() {
        super.cancelFlow()

        // cancel any active scans
        completionLoop?.cancel()
        // The loop is stopped before its analyzers are closed, and the fields are nulled so the
        // completion and failure callbacks find nothing left to tear down.
        completionLoop = null
        completionLoopAnalyzerPool?.closeAllAnalyzers()
        completionLoopAnalyzerPool = null
        // The job is cancelled only if still active, so a job that has already finished is just
        // dropped.
        completionLoopJob?.takeIf { it.isActive }?.cancel()
        completionLoopJob = null
    }
}
