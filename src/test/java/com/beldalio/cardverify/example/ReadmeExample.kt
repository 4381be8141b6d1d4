/*
 * Runs the two ways an app uses card verification. First it starts the verify activity and parses
 * the result the activity finishes with. Then it drives the zero-fraud flow directly: the main
 * loop's final result launches the completion loop, whose payload is uploaded. A
 * CompletableDeferred joins these steps, and the error listener fails it so the wait can end
 * early. CameraStandIn.card is global, so it is set before the scans and cleared at the end.
 */
package com.beldalio.cardverify.example

import android.Manifest
import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.cardverify.ui.local.CardVerifyActivity
import com.beldalio.cardverify.ui.local.CardVerifyActivityResultHandler
import com.beldalio.cardverify.ui.network.CardVerifyFlowListener
import com.beldalio.cardverify.ui.zerofraud.CardVerifyFlow
import com.beldalio.cardverifyui.zerofraud.ZeroFraudScanUpload
import com.beldalio.insight.InsightServerStandIn
import com.beldalio.scan.framework.AggregateResultListener
import com.beldalio.scan.framework.AnalyzerLoopErrorListener
import com.beldalio.scan.framework.Config
import com.beldalio.scan.ui.camera.CameraStandIn
import com.beldalio.scan.ui.camera.ShownCard
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: an app's part, run under Robolectric. Not a test; run it with
 * `mvn -B test -Dtest=ReadmeExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun verifyACardThenUploadAZeroFraudScan() {
        // The test application is given camera permission before any scan screen or camera stream
        // is used.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // This number starts with 424242 and ends with 4242, the IIN and last four passed to start
        // below, so the main loop counts each frame's read as a match.
        CameraStandIn.card = ShownCard("4242424242424242", "JANE DOE", "12", "29")

        // The app starts the verify screen and reads its result.
        val appActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CardVerifyActivity.start(appActivity, "424242", "4242", enableNameExtraction = true, enableExpiryExtraction = true)
        // Under Robolectric, starting for a result only records the intent. The screen is then
        // built from that intent by hand.
        val started = shadowOf(appActivity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(CardVerifyActivity::class.java, started.intent).setup().get()
        // Idling the main looper runs the work that runOnUiThread posted from the loop coroutines.
        // The short sleep leaves background threads time to produce more before the next pass.
        while (!screen.isFinishing) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) }
        // Reads the screen's result code and intent and dispatches them to the matching handler
        // method.
        CardVerifyActivity.parseVerifyResult(shadowOf(screen).resultCode, shadowOf(screen).resultIntent, object : CardVerifyActivityResultHandler {
            override fun cardScanned(
                pan: String, name: String?, expiryMonth: String?, expiryYear: String?,
                cardIsValid: Boolean, invalidReason: String?, invalidDetails: String?
            ) = println("Verified card $pan, $name, expires $expiryMonth/$expiryYear, valid: $cardIsValid, reason: $invalidReason")
            override fun userCanceled() = println("Canceled by the user")
            override fun userMissingCard() = println("The user has no card at hand")
            override fun analyzerFailure() = println("The analyzer failed")
            override fun canceledUnknown() = println("Canceled")
        })

        // The zero-fraud flow: its main loop reads the card, its completion loop makes the payload,
        // and the app uploads it to the insight server (here the stand-in on this machine).
        InsightServerStandIn().start().use { server ->
            Config.baseUrl = server.baseUrl
            // Dispatchers.Default runs the main loop, the completion loop and the upload. This
            // scope is separate from the flow's own jobs.
            val scope = CoroutineScope(Dispatchers.Default)
            // Completes when the upload finishes, or exceptionally on a loop error, so the await
            // below either returns or rethrows.
            val uploaded = CompletableDeferred<Unit>()
            // lateinit because mainLoopListener refers to flow before the flow is constructed
            // below.
            lateinit var flow: CardVerifyFlow
            val payloadListener = object : CardVerifyFlowListener {
                override suspend fun onCompletionLoopFrameProcessed(frame: SavedFrame) = Unit
                // The flow has ended its own job when it calls this, so the upload runs in the app's scope.
                override suspend fun onCompletionLoopDone(name: String?, expiryMonth: String?, expiryYear: String?, payload: String, payloadVersion: Int) {
                    scope.launch {
                        ZeroFraudScanUpload(app, "user-1", payload, payloadVersion).upload()
                        uploaded.complete(Unit)
                    }
                }
            }
            val mainLoopListener = object : AggregateResultListener<MainLoopAggregator.InterimResult, MainLoopAggregator.FinalResult> {
                override suspend fun onInterimResult(result: MainLoopAggregator.InterimResult) = Unit
                override suspend fun onResult(result: MainLoopAggregator.FinalResult) {
                    // The agreed number and the saved frames from the final result feed the
                    // completion loop. It is launched in a new coroutine of the app's scope, not
                    // run inside the aggregator's callback.
                    scope.launch { flow.launchCompletionLoop(result.pan, app, payloadListener, result.savedFrames, true, scope) }
                }
            }
            val errorListener = object : AnalyzerLoopErrorListener {
                // also fails the deferred and then returns true.
                override fun onAnalyzerFailure(t: Throwable) = true.also { uploaded.completeExceptionally(t) }
                override fun onResultFailure(t: Throwable) = true.also { uploaded.completeExceptionally(t) }
            }
            flow = CardVerifyFlow(true, true, mainLoopListener, errorListener)
            // The same card finder rectangle is used by FlowsTest. The stream reads frames from
            // CameraStandIn.
            flow.startFlow(app, CameraStandIn.imageStream { true }, Rect(48, 199, 432, 441), scope)
            // Blocks the test thread for at most 20 seconds. withTimeout throws
            // TimeoutCancellationException if the upload has not completed by then.
            runBlocking { withTimeout(20_000) { uploaded.await() } }
            // single() throws unless exactly one request arrived. Only the first 120 characters of
            // the body are printed.
            println("The insight server stand-in received: ${server.received.single().body.take(120)}…")
        }
        // Clears the global card so that later tests see frames without a card.
        CameraStandIn.card = null
    }
}
