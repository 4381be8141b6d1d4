/*
 * Connects a verify flow to the scan screen. The camera stream starts the flow's main loop, and
 * each interim state from the loop is mapped to a screen state. The final card number and its
 * saved frames go to the result listener together with whether a network is up. Both kinds of loop
 * error cancel the scan. Destroying the activity cancels the flow.
 */
package com.beldalio.cardverify.ui.base

import android.graphics.Bitmap
import android.net.ConnectivityManager
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.cardverify.ui.local.CardVerifyResultListener
import com.beldalio.scan.framework.AggregateResultListener
import com.beldalio.scan.framework.AnalyzerLoopErrorListener
import com.beldalio.scan.framework.CameraPreviewImage
import com.beldalio.scan.ui.SimpleScanActivity
import kotlinx.coroutines.flow.Flow

/**
 * A scan activity that runs a verify flow on the camera stream, shows the main loop's states and
 * hands the final card number and saved frames to [resultListener].
 */
abstract class CardVerifyBaseActivity :
    SimpleScanActivity(),
    AggregateResultListener<MainLoopAggregator.InterimResult, MainLoopAggregator.FinalResult>,
    AnalyzerLoopErrorListener {

    abstract val cardIin: String?
    abstract val cardLastFour: String?
    abstract val enableEnterCardManually: Boolean
    abstract val enableMissingCard: Boolean
    abstract val enableNameExtraction: Boolean
    abstract val enableExpiryExtraction: Boolean

    /**
     * Supplied by each subclass. It is used first when the camera stream arrives and last in
     * onDestroy.
     */
    protected abstract val scanFlow: BaseCardVerifyFlow

    abstract override val resultListener: CardVerifyResultListener

    /**
     * The cannot-scan button is shown if either way out is enabled: a missing card or manual
     * entry.
     */
    override val enableCannotScanButton: Boolean
        get() = enableMissingCard || enableEnterCardManually

    override fun onCameraStreamAvailable(cameraStream: Flow<CameraPreviewImage<Bitmap>>) {
        // The activity is passed both as the Context and as the CoroutineScope, so the main loop's
        // job lives in the activity's scope. viewFinderRect comes from SimpleScanActivity.
        scanFlow.startFlow(this, cameraStream, viewFinderRect, this)
    }

    override suspend fun onInterimResult(result: MainLoopAggregator.InterimResult) {
        // The when has no else branch over the enum, so adding a new aggregator state stops
        // compiling until it is mapped here.
        val scanState = when (result.state) {
            MainLoopAggregator.State.NotFound -> ScanState.NotFound
            MainLoopAggregator.State.FoundShort -> ScanState.FoundShort
            MainLoopAggregator.State.FoundLong -> ScanState.FoundLong
            MainLoopAggregator.State.Correct -> ScanState.Correct
            MainLoopAggregator.State.Wrong -> ScanState.Wrong
        }
        // The aggregator calls this from the loop's coroutine. runOnUiThread moves the state
        // change onto the main thread.
        runOnUiThread { changeScanState(scanState) }
    }

    override suspend fun onResult(result: MainLoopAggregator.FinalResult) {
        // Network presence is sampled once, when the final result arrives. A missing
        // ConnectivityManager or no active network both give false.
        val isNetworkAvailable = getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
        runOnUiThread { resultListener.cardScanned(result.pan, result.savedFrames, isNetworkAvailable) }
    }

    override fun onAnalyzerFailure(t: Throwable): Boolean {
        runOnUiThread { analyzerFailureCancelScan(t) }
        // Analyzer and result failures are handled the same way: each cancels the scan on the UI
        // thread and returns true.
        return true
    }

    override fun onResultFailure(t: Throwable): Boolean {
        runOnUiThread { analyzerFailureCancelScan(t) }
        return true
    }

    override fun onDestroy() {
        // The flow is canceled before the activity is torn down. Its canceled flag also makes a
        // start that has not yet run return early.
        scanFlow.cancelFlow()
        super.onDestroy()
    }
}
