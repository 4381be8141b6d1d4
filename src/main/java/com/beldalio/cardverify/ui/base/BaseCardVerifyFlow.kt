package com.beldalio.cardverify.ui.base

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.cardverifyui.detection.BobModelManager
import com.beldalio.cardverifyui.detection.ObjectDetectModelManager
import com.beldalio.scan.framework.AggregateResultListener
import com.beldalio.scan.framework.AnalyzerLoopErrorListener
import com.beldalio.scan.framework.AnalyzerPool
import com.beldalio.scan.framework.CameraPreviewImage
import com.beldalio.scan.framework.Config
import com.beldalio.scan.framework.ProcessBoundAnalyzerLoop
import com.beldalio.scan.payment.TextDetectModelManager
import com.beldalio.scan.payment.ml.AlphabetDetectModelManager
import com.beldalio.scan.payment.ml.ExpiryDetectModelManager
import com.beldalio.scan.payment.ml.SSDOcr
import com.beldalio.scan.payment.ml.SSDOcrModelManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The main loop of a verify flow: it reads card numbers from the camera frames and feeds them to
 * a [MainLoopAggregator], which reports to [scanResultListener]. Errors go to [scanErrorListener].
 */
open class BaseCardVerifyFlow(
    private val requiredIin: String?,
    private val requiredLastFour: String?,
    private val scanResultListener: AggregateResultListener<MainLoopAggregator.InterimResult, MainLoopAggregator.FinalResult>,
    private val scanErrorListener: AnalyzerLoopErrorListener
) {
    companion object {
        @Volatile
        private var scanReady = false

        /**
         * Keeps the API key and fetches the models of the flows: object detection, bob and the main
         * loop's, plus the name and expiry models when asked.
         */
        suspend fun prepareScan(
            context: Context,
            apiKey: String,
            initializeNameAndExpiryExtraction: Boolean,
            forImmediateUse: Boolean
        ) {
            Config.apiKey = apiKey
            ObjectDetectModelManager.fetchModel(context, forImmediateUse, false)
            BobModelManager.fetchModel(context, forImmediateUse, false)
            SSDOcrModelManager.fetchModel(context, forImmediateUse, false)
            if (initializeNameAndExpiryExtraction) {
                TextDetectModelManager.fetchModel(context, forImmediateUse, true)
                AlphabetDetectModelManager.fetchModel(context, forImmediateUse, true)
                ExpiryDetectModelManager.fetchModel(context, forImmediateUse, true)
            }
            scanReady = true
        }

        /**
         * Scanning needs a camera.
         */
        fun isSupported(context: Context) =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

        fun isScanReady() = scanReady
    }

    /**
     * Set by [cancelFlow]; a canceled flow starts no more work.
     */
    @Volatile
    var canceled = false
        private set

    private var mainLoop: ProcessBoundAnalyzerLoop<SSDOcr.Input, Any, SSDOcr.Prediction>? = null
    private var mainLoopJob: Job? = null

    /**
     * Starts the main loop on the camera frames, with the card finder in preview coordinates.
     */
    fun startFlow(
        context: Context,
        imageStream: Flow<CameraPreviewImage<Bitmap>>,
        cardFinder: Rect,
        coroutineScope: CoroutineScope
    ) {
        mainLoopJob = coroutineScope.launch {
            if (canceled) return@launch
            val analyzerPool = AnalyzerPool.of(
                SSDOcr.Factory(context, SSDOcrModelManager.fetchModel(context, true, false))
            )
            val loop = ProcessBoundAnalyzerLoop(
                analyzerPool,
                MainLoopAggregator(scanResultListener, requiredIin, requiredLastFour),
                scanErrorListener
            )
            mainLoop = loop
            loop.subscribeTo(imageStream.map { SSDOcr.Input(it, cardFinder) }, coroutineScope)
        }
    }

    /**
     * Stops the main loop. Subclasses stop their completion loops too.
     */
    open fun cancelFlow() {
        canceled = true
        mainLoop?.unsubscribe()
        mainLoop = null
        mainLoopJob?.cancel()
        mainLoopJob = null
    }
}
