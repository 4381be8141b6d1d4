/*
 * Runs a finite second pass over frames saved earlier in the scan and reports a single
 * CompletionLoopResult to the caller's listener. launchCompletionLoop fetches five models, wraps
 * them in factories, and combines them into a CardVerifyAnalyzer pool. It then feeds the saved
 * frames through a FiniteAnalyzerLoop with a CardResultAggregator. The pool, loop and job live in
 * three nullable fields that both cancelFlow and the aggregator's completion callback clear, so
 * teardown works whichever happens first. The canceled flag is checked before and after the models
 * load, because the flow can be canceled in between.
 */
package com.beldalio.cardverify.ui.local

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import com.beldalio.cardverify.ui.base.BaseCardVerifyFlow
import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.VerifyConfig
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.cardverify.ui.local.result.CompletionLoopListener
import com.beldalio.cardverify.ui.local.result.CompletionLoopResult
import com.beldalio.cardverify.ui.local.result.InvalidReason
import com.beldalio.cardverifyui.aggregate.CardResultAggregator
import com.beldalio.cardverifyui.analyzer.CardVerifyAnalyzer
import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.cardverifyui.detection.BobModelManager
import com.beldalio.cardverifyui.detection.ObjectDetect
import com.beldalio.cardverifyui.detection.ObjectDetectModelManager
import com.beldalio.scan.framework.AggregateResultListener
import com.beldalio.scan.framework.AnalyzerLoopErrorListener
import com.beldalio.scan.framework.AnalyzerPool
import com.beldalio.scan.framework.Config
import com.beldalio.scan.framework.FiniteAnalyzerLoop
import com.beldalio.scan.payment.TextDetectModelManager
import com.beldalio.scan.payment.analyzer.NameAndExpiryAnalyzer
import com.beldalio.scan.payment.ml.AlphabetDetect
import com.beldalio.scan.payment.ml.AlphabetDetectModelManager
import com.beldalio.scan.payment.ml.ExpiryDetect
import com.beldalio.scan.payment.ml.ExpiryDetectModelManager
import com.beldalio.scan.payment.ml.TextDetect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/**
 * This class implements a complete scan flow.
 */
@Keep
open class CardVerifyFlow(
    requiredIin: String?,
    requiredLastFour: String?,
    private val enableNameExtraction: Boolean,
    private val enableExpiryExtraction: Boolean,
    scanResultListener: AggregateResultListener<MainLoopAggregator.InterimResult, MainLoopAggregator.FinalResult>,
    scanErrorListener: AnalyzerLoopErrorListener
) : BaseCardVerifyFlow(
    requiredIin,
    requiredLastFour,
    scanResultListener,
    scanErrorListener
) {

    /**
     * Tears down in a fixed order: stop the loop, close the pool's analyzers, then cancel the job.
     * Each field is nulled after use, so calling this again, or before any launch, does nothing
     * here beyond the base class.
     */
    override fun cancelFlow() {
        super.cancelFlow()
        completionLoop?.cancel()
        completionLoop = null

        completionLoopAnalyzerPool?.closeAllAnalyzers()
        completionLoopAnalyzerPool = null

        // A finished job is only dropped, and only an active one is canceled.
        completionLoopJob?.let { if (it.isActive) it.cancel() }
        completionLoopJob = null
    }

    /**
     * Set as soon as the pool exists, before the loop is built, so that teardown can close its
     * analyzers at any later point.
     */
    private var completionLoopAnalyzerPool: AnalyzerPool<SavedFrame, *, CardVerifyAnalyzer.Result>? = null
    private var completionLoop: FiniteAnalyzerLoop<SavedFrame, *, CardVerifyAnalyzer.Result>? = null
    private var completionLoopJob: Job? = null

    /**
     * The listener gets at most one result from this class's paths, but an early cancel returns
     * before any result is sent.
     */
    open suspend fun launchCompletionLoop(
        pan: String?,
        context: Context,
        verifyResultListener: CompletionLoopListener,
        savedFrames: Collection<SavedFrame>,
        isFastDevice: Boolean,
        coroutineScope: CoroutineScope
    ) {
        // A flow canceled before launch returns without telling the listener anything.
        if (canceled) return

        // With the pipeline switched off by config, no model is fetched and the listener at once
        // gets ModelDownloadFailure.
        if (!VerifyConfig.RUN_VERIFY_PIPELINE) {
            verifyResultListener.onCompletionLoopDone(
                CompletionLoopResult(invalidReason = InvalidReason.ModelDownloadFailure)
            )
            return
        }

        val objectDetectFactory = ObjectDetect.Factory(
            context,
            ObjectDetectModelManager.fetchModel(context, true, false)
        )

        val bobAnalyzerFactory = BobAnalyzer.BobAnalyzerFactory(
            context,
            BobModelManager.fetchModel(context, true, false)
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

        // Name extraction only runs on fast devices.
        val nameAndExpiryAnalyzerFactory = NameAndExpiryAnalyzer.Factory(
            textDetectFactory,
            alphabetDetectFactory,
            expiryDetectFactory,
            enableNameExtraction && isFastDevice,
            enableExpiryExtraction
        )

        // The pan may be null, and it goes both to the analyzers and to the aggregator below.
        val analyzerFactory = CardVerifyAnalyzer.CardVerifyAnalyzerFactory(
            pan,
            objectDetectFactory,
            bobAnalyzerFactory,
            nameAndExpiryAnalyzerFactory
        )
        val loop = AnalyzerPool.of(analyzerFactory).let { analyzerPool ->
            completionLoopAnalyzerPool = analyzerPool
            // The aggregator is given savedFrames.size along with the context and pan, and its
            // listener below is the only path for a normal result.
            FiniteAnalyzerLoop(
                analyzerPool,
                CardResultAggregator(
                    context,
                    pan,
                    object : CompletionLoopListener {
                        override suspend fun onCompletionLoopDone(completionLoopResult: CompletionLoopResult) {
                            completionLoop = null

                            completionLoopAnalyzerPool?.closeAllAnalyzers()
                            completionLoopAnalyzerPool = null

                            completionLoopJob?.let { if (it.isActive) it.cancel() }
                            completionLoopJob = null

                            verifyResultListener.onCompletionLoopDone(completionLoopResult)
                        }
                    },
                    savedFrames.size
                ),
                object : AnalyzerLoopErrorListener {
                    // runBlocking lets this non-suspending callback call the suspending listener,
                    // blocking the calling thread until the listener returns. Unlike the
                    // aggregator callback, it leaves the pool, loop and job fields set.
                    override fun onAnalyzerFailure(t: Throwable): Boolean {
                        Log.e(Config.logTag, "Completion loop analyzer failure", t)
                        runBlocking {
                            verifyResultListener.onCompletionLoopDone(
                                CompletionLoopResult(invalidReason = InvalidReason.AnalyzerFailure(t))
                            )
                        }
                        return true
                    }

                    // This mirrors the analyzer failure handler, except that the result wraps the
                    // throwable as ResultFailure.
                    override fun onResultFailure(t: Throwable): Boolean {
                        Log.e(Config.logTag, "Completion loop result failures", t)
                        runBlocking {
                            verifyResultListener.onCompletionLoopDone(
                                CompletionLoopResult(invalidReason = InvalidReason.ResultFailure(t))
                            )
                        }
                        return true
                    }
                }
            )
        }
        // Stored before processing starts, so `cancelFlow` can reach it from here on; a flow
        // canceled while the models loaded is torn down instead.
        completionLoop = loop
        // The teardown's Unit result is returned directly, so the frames are never processed.
        if (canceled) return cancelFlow()
        // Starts processing the saved frames in the given scope. The returned job is kept so
        // teardown can cancel it, unless the loop has already completed.
        val job = loop.process(savedFrames, coroutineScope)
        // The comparison is by identity. If the aggregator callback or cancelFlow ran while
        // process was starting, completionLoop is null, no longer this loop, and the job is not
        // kept.
        if (completionLoop === loop) completionLoopJob = job
    }
}
