package com.beldalio.cardverify.ui.network

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import com.beldalio.cardverify.ui.base.BaseCardVerifyFlow
import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.VerifyConfig
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.cardverifyui.analyzer.CardVerifyAnalyzer
import com.beldalio.cardverifyui.aggregate.encodeScanRequest
import com.beldalio.cardverifyui.completionloop.CompletionLoopAggregator
import com.beldalio.cardverifyui.completionloop.CompletionLoopListener
import com.beldalio.cardverifyui.completionloop.CompletionLoopResult
import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.cardverifyui.detection.BobModelManager
import com.beldalio.cardverifyui.detection.ObjectDetect
import com.beldalio.cardverifyui.detection.ObjectDetectModelManager
import com.beldalio.cardverifyui.results.ChallengedPaymentCard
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * A card verify flow. See [AggregateResultListener] and [CardVerifyFlowListener] for flow results.
 *
 * @param requiredIin if not null, the IIN that the returned PAN must match
 * @param requiredLastFour if not null, the last four digits of the returned PAN must match this value
 * @param scanResultListener a [AggregateResultListener] to receive events as the scan progresses
 * @param scanErrorListener a [AnalyzerLoopErrorListener] to listen for errors during the scan
 */
@Keep
open class CardVerifyFlow(
    private val requiredIin: String?,
    private val requiredLastFour: String?,
    private val enableNameExtraction: Boolean,
    private val enableExpiryExtraction: Boolean,
    scanResultListener: AggregateResultListener<MainLoopAggregator.InterimResult, MainLoopAggregator.FinalResult>,
    scanErrorListener: AnalyzerLoopErrorListener
) : BaseCardVerifyFlow(requiredIin, requiredLastFour, scanResultListener, scanErrorListener) {
    /**
     * The analyzer pool for running the ML loop after the main loop completes.
     */
    private var completionLoopAnalyzerPool: AnalyzerPool<SavedFrame, *, CardVerifyAnalyzer.Result>? = null

    /**
     * The finite loop of the ML loop after the main loop completes.
     */
    private var completionLoop: FiniteAnalyzerLoop<SavedFrame, *, CardVerifyAnalyzer.Result>? = null

    /**
     * The job that runs the ML loop after the main loop completes.
     */
    private var completionLoopJob: Job? = null

    /**
     * After the main loop completes, analyze all the frames that were saved one at a time until one of the frames
     * provides all the necessary information.
     *
     * @param context Context to load the appropriate resources
     * @param verifyResultListener The object used to communicate verify results
     * @param savedFrames The frames to analyze
     * @param isFastDevice A flag so that you know whether analyzers that are battery-intensive or slower should be used
     * @param coroutineScope The scope to launch this job on
     * @return the job that was launched
     */
    @Suppress("unused")
    open suspend fun launchCompletionLoop(
        skipVerificationOnDownloadFailure: Boolean = false,
        pan: String?,
        context: Context,
        verifyResultListener: CardVerifyFlowListener,
        savedFrames: Collection<SavedFrame>,
        isFastDevice: Boolean,
        coroutineScope: CoroutineScope
    ): Job = coroutineScope.launch(Dispatchers.IO) {
        // A flow canceled before this coroutine starts fetches no models and never calls the
        // listener.
        if (canceled) return@launch

        // With the pipeline switched off, the listener still gets a completion call, carrying null
        // fields and a payload built from an empty result.
        if (!VerifyConfig.RUN_VERIFY_PIPELINE) {
            verifyResultListener.onCompletionLoopDone(
                null,
                null,
                null,
                encryptedPayloadFromCompletionLoopResult(context, pan, CompletionLoopResult()),
                2
            )

            return@launch
        }


        val objectDetectModel = ObjectDetectModelManager.fetchModel(context, true, skipVerificationOnDownloadFailure)
        val objectDetectFactory = ObjectDetect.Factory(context, objectDetectModel)

        val bobModel = BobModelManager.fetchModel(
            context,
            true,
            skipVerificationOnDownloadFailure
        )

        val bobDetectFactory = BobAnalyzer.BobAnalyzerFactory(context, bobModel)

        // These three fetches pass true where the two fetches above pass
        // skipVerificationOnDownloadFailure.
        val textDetectModel = TextDetectModelManager.fetchModel(context, true, true)
        val textDetectFactory = TextDetect.Factory(context, textDetectModel)

        val alphabetDetectModel = AlphabetDetectModelManager.fetchModel(context, true, true)
        val alphabetDetectFactory = AlphabetDetect.Factory(context, alphabetDetectModel)

        val expiryDetectModel = ExpiryDetectModelManager.fetchModel(context, true, true)
        val expiryDetectFactory = ExpiryDetect.Factory(context, expiryDetectModel)

        // Name extraction runs only when it is enabled and the device is fast; expiry extraction
        // ignores device speed.
        val nameAndExpiryFactory = NameAndExpiryAnalyzer.Factory(
            textDetectFactory = textDetectFactory,
            alphabetDetectFactory = alphabetDetectFactory,
            expiryDetectFactory = expiryDetectFactory,
            enableNameExtraction = enableNameExtraction && isFastDevice,
            enableExpiryExtraction = enableExpiryExtraction
        )

        val cardVerifyAnalyzerFactory = CardVerifyAnalyzer.CardVerifyAnalyzerFactory(pan, objectDetectFactory, bobDetectFactory, nameAndExpiryFactory)
        val analyzerPool = AnalyzerPool.of(cardVerifyAnalyzerFactory)
        // Kept in a field so cancelFlow and the result callback can close the analyzers.
        completionLoopAnalyzerPool = analyzerPool

        val completionLoopCallbacks = object : CompletionLoopListener {
            override suspend fun onLoopCompleted(result: CompletionLoopResult) {
                // Loop state is cleared and the analyzers closed before the listener hears the
                // result, so a cancelFlow after this callback finds nothing left to close.
                completionLoop = null
                completionLoopAnalyzerPool?.closeAllAnalyzers()
                completionLoopAnalyzerPool = null

                // Read into a local so the null check and the cancel act on the same job even if
                // the field changes in between.
                val localJob = completionLoopJob
                if (localJob?.isActive == true) localJob.cancel()
                completionLoopJob = null

                verifyResultListener.onCompletionLoopDone(
                    result.name,
                    result.expiryMonth,
                    result.expiryYear,
                    encryptedPayloadFromCompletionLoopResult(context, pan, result),
                    2
                )
            }

            override suspend fun onFrameProcessed(result: CardVerifyAnalyzer.Result, frame: SavedFrame) {
                verifyResultListener.onCompletionLoopFrameProcessed(frame)
            }
        }

        val completionLoopFailureListener = object : AnalyzerLoopErrorListener {
            // A failure still produces exactly one completion call, with null fields and a payload
            // built from an empty result. runBlocking bridges into the suspending listener because
            // this callback is not suspending.
            override fun onAnalyzerFailure(t: Throwable): Boolean {
                Log.e(Config.logTag, "Completion loop analyzer failure", t)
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

            // Same reporting as an analyzer failure: null fields plus an empty-result payload.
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

        // The settings receive the saved frame count, which matches the number of frames handed to
        // the loop.
        val loop = FiniteAnalyzerLoop(
            analyzerPool,
            CompletionLoopAggregator(
                completionLoopCallbacks,
                savedFrames.size
            ),
            completionLoopFailureListener
        )

        // The loop is stored before processing starts, so cancelFlow can reach it from here on; a
        // flow canceled while the models loaded is torn down instead. A loop that has already
        // ended leaves no job behind.
        completionLoop = loop
        if (canceled) return@launch cancelFlow()
        val job = loop.process(savedFrames, coroutineScope)
        if (completionLoop === loop) completionLoopJob = job
    }

    /**
     * The challenged card carries only the required IIN and last four. The scanned card pairs the
     * caller's pan with the pan the loop read, and the issuer is derived from the caller's pan.
     */
    private fun encryptedPayloadFromCompletionLoopResult(
        context: Context,
        pan: String?,
        result: CompletionLoopResult
    ): String {
        return encodeScanRequest(
            Stats.instanceId,
            Stats.scanId,
            Device.fromContext(context),
            AppDetails.fromContext(context),
            ChallengedPaymentCard(
                requiredIin,
                requiredLastFour,
                null,
                null,
                null,
                null,
                null
            ),
            PaymentCard(
                pan,
                if (result.expiryMonth != null && result.expiryYear != null) {
                    PaymentCardExpiry(
                        null,
                        result.expiryMonth,
                        result.expiryYear
                    )
                } else null,
                PaymentCardUtils.getCardIssuer(pan),
                null,
                result.name
            ),
            result.objectDetection,
            result.bobDetection,
            null
        )
    }

    /**
     * If a scan is cancelled, cancel any internal completion loop jobs that are running.
     */
    override fun cancelFlow() {
        // Each field is nulled after it is stopped, so calling cancelFlow again does nothing more.
        super.cancelFlow()
        completionLoop?.cancel()
        completionLoop = null
        completionLoopAnalyzerPool?.closeAllAnalyzers()
        completionLoopAnalyzerPool = null

        // Only a job that is still active is canceled; a finished or missing job is just dropped.
        val localJob = completionLoopJob
        if (localJob?.isActive == true) localJob.cancel()
        completionLoopJob = null
    }
}
