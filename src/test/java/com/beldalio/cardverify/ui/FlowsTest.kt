/*
 * Tests the completion loops of the network and zero-fraud flows on frames made from
 * CameraStandIn. They also cover flow cancellation, the upload request, model warm-up and
 * prepareScan, and the camera check. The completion loops are called directly with saved frames,
 * so the main loop is skipped and its listeners do nothing. Recorder collects the callbacks, and
 * run waits for the first completion before the assertions. The scope, Config and CameraStandIn
 * are shared process-wide, and several tests set them.
 */
package com.beldalio.cardverify.ui

import android.content.pm.PackageManager
import android.graphics.Rect
import android.util.Base64
import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.cardverify.ui.local.CardVerifyActivity
import com.beldalio.cardverify.ui.network.CardVerifyFlowListener
import com.beldalio.cardverifyui.completionloop.CompletionLoopResult
import com.beldalio.cardverifyui.zerofraud.ZeroFraudScanUpload
import com.beldalio.insight.InsightServerStandIn
import com.beldalio.scan.framework.AggregateResultListener
import com.beldalio.scan.framework.AnalyzerLoopErrorListener
import com.beldalio.scan.framework.Config
import com.beldalio.scan.framework.UpdatingModelWebFetcher
import com.beldalio.scan.payment.ml.SSDOcr
import com.beldalio.scan.ui.camera.CameraStandIn
import com.beldalio.scan.ui.camera.ShownCard
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Begins with 424242 and ends with 4242, the values networkFlow passes as IIN and last four.
 */
private const val PAN = "4242424242424242"
private val CARD_FINDER = Rect(48, 199, 432, 441)

@RunWith(RobolectricTestRunner::class)
class FlowsTest {
    private val app = RuntimeEnvironment.getApplication()
    // Never canceled, so a loop that is still running can outlive its test.
    private val scope = CoroutineScope(Dispatchers.Default)

    private val mainLoopListener = object : AggregateResultListener<MainLoopAggregator.InterimResult, MainLoopAggregator.FinalResult> {
        override suspend fun onInterimResult(result: MainLoopAggregator.InterimResult) = Unit
        override suspend fun onResult(result: MainLoopAggregator.FinalResult) = Unit
    }
    private val errorListener = object : AnalyzerLoopErrorListener {
        override fun onAnalyzerFailure(t: Throwable) = true
        override fun onResultFailure(t: Throwable) = true
    }

    /** Camera frames with the card in front, saved as the main loop saves them. */
    private fun savedFrames(count: Int, cardFinder: Rect = CARD_FINDER): List<SavedFrame> = runBlocking {
        CameraStandIn.card = ShownCard(PAN, "JANE DOE", "12", "29")
        val frames = CameraStandIn.imageStream { true }.take(count).toList()
        CameraStandIn.card = null
        frames.map { SSDOcr.Input(it, cardFinder) }.map { SavedFrame(PAN, it, SSDOcr().analyze(it, Unit).details) }
    }

    // Callbacks arrive on Default threads while the test thread reads, which is why the counter,
    // list and deferred are thread-safe types.
    private class Recorder : CardVerifyFlowListener {
        val frames = AtomicInteger()
        val done = CopyOnWriteArrayList<List<Any?>>()
        val finished = CompletableDeferred<Unit>()
        /**
         * A hook that lets a test act from inside the loop. cancelFlowStopsARunningLoop uses it.
         */
        var onFrame: () -> Unit = {}

        override suspend fun onCompletionLoopFrameProcessed(frame: SavedFrame) {
            frames.incrementAndGet()
            onFrame()
        }

        override suspend fun onCompletionLoopDone(name: String?, expiryMonth: String?, expiryYear: String?, payload: String, payloadVersion: Int) {
            // Values are stored in the order name, month, year, payload, version. Index 3 is the
            // payload, which assertDelivered checks apart from the rest.
            done.add(listOf(name, expiryMonth, expiryYear, payload, payloadVersion))
            finished.complete(Unit)
        }
    }

    private fun assertWholeRsaBlocks(payload: Any?) {
        val encrypted = Base64.decode(payload as String, Base64.DEFAULT)
        // For example, 512 decoded bytes pass, while 300 or 0 fail.
        assertTrue(encrypted.isNotEmpty() && encrypted.size % 256 == 0)
    }

    private fun run(launch: suspend (Recorder) -> Unit): Recorder = Recorder().also {
        runBlocking {
            launch(it)
            withTimeout(20_000) { it.finished.await() }
        }
        // The pause lets a second, unexpected completion reach done before assertDelivered calls
        // single().
        Thread.sleep(200)
    }

    private fun networkFlow() = com.beldalio.cardverify.ui.network.CardVerifyFlow("424242", "4242", true, true, mainLoopListener, errorListener)

    private fun zeroFraudFlow() = com.beldalio.cardverify.ui.zerofraud.CardVerifyFlow(true, true, mainLoopListener, errorListener)

    private fun launchNetwork(frames: List<SavedFrame>) = run {
        networkFlow().launchCompletionLoop(pan = PAN, context = app, verifyResultListener = it, savedFrames = frames, isFastDevice = true, coroutineScope = scope)
    }

    private fun launchZeroFraud(frames: List<SavedFrame>) = run {
        // The same arguments as launchNetwork, passed by position in that order.
        zeroFraudFlow().launchCompletionLoop(PAN, app, it, frames, true, scope)
    }

    /** One call per frame, then one completion with these values and a payload of whole RSA blocks. */
    private fun assertDelivered(recorder: Recorder, frames: Int, vararg values: Any?) {
        assertEquals(frames, recorder.frames.get())
        val done = recorder.done.single()
        // Drops the payload, so values are compared as name, month, year, version.
        assertEquals(values.toList(), done.filterIndexed { i, _ -> i != 3 })
        assertWholeRsaBlocks(done[3])
    }

    @Test
    fun networkFlowDeliversNameExpiryAndPayload() {
        assertDelivered(launchNetwork(savedFrames(3)), 3, "JANE DOE", "12", "29", 2)
    }

    @Test
    fun zeroFraudFlowDeliversNameExpiryAndPayload() {
        assertDelivered(launchZeroFraud(savedFrames(3)), 3, "JANE DOE", "12", "29", 2)
        // A default CompletionLoopResult, one that verified nothing, must still encrypt to whole
        // blocks.
        assertWholeRsaBlocks(zeroFraudFlow().encryptedPayloadFromCompletionLoopResult(app, PAN, CompletionLoopResult()))
    }

    @Test
    fun analyzerFailureGivesOneEmptyResult() {
        val outside = Rect(-200, 0, 600, 300)
        // The finder reaches past the frame, starting at x = -200. The expected outcome is zero
        // frame callbacks, yet still one completion with null name and expiry and a whole-block
        // payload.
        assertDelivered(launchNetwork(savedFrames(2, outside)), 0, null, null, null, 2)
        assertDelivered(launchZeroFraud(savedFrames(2, outside)), 0, null, null, null, 2)
    }

    @Test
    fun cancelFlowStopsARunningLoop() {
        val flow = networkFlow()
        // Cancels from inside the first frame callback. Exactly one frame and no completion are
        // expected after that.
        val recorder = Recorder().apply { onFrame = { flow.cancelFlow() } }
        runBlocking {
            flow.launchCompletionLoop(pan = PAN, context = app, verifyResultListener = recorder, savedFrames = savedFrames(3), isFastDevice = true, coroutineScope = scope)
        }
        // finished never completes here, so the test waits a fixed second instead of awaiting it.
        Thread.sleep(1_000)
        assertEquals(1, recorder.frames.get())
        assertEquals(emptyList<Any>(), recorder.done)
    }

    @Test
    fun uploadPostsThePayloadToTheServer() {
        InsightServerStandIn().start().use { server ->
            Config.baseUrl = server.baseUrl
            Config.apiKey = "key_123"
            runBlocking { ZeroFraudScanUpload(app, "user-1", "cGF5bG9hZA==", 2).upload() }

            val received = server.received.single()
            // The API key from Config is sent as a bearer token.
            assertEquals("Bearer key_123", received.authorization)
            val body = Json.parseToJsonElement(received.body).jsonObject
            // jsonPrimitive.content gives the same text for a JSON number or a string, so
            // payload_version is compared as "2" either way.
            assertEquals(listOf("user-1", "cGF5bG9hZA==", "2"), listOf("user_id", "encrypted_payload", "payload_version").map { body.getValue(it).jsonPrimitive.content })
        }
    }

    @Test
    fun warmUpAndPrepareScanFetchTheModels() {
        // Holds only if nothing earlier in this process has made scanning ready.
        assertFalse(CardVerifyActivity.isScanReady())
        CardVerifyActivity.warmUp(app, "key_123", true, true)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 10 ms. check throws IllegalStateException with "not ready" after 10 seconds.
        while (!CardVerifyActivity.isScanReady()) {
            check(System.currentTimeMillis() < deadline) { "not ready" }
            Thread.sleep(10)
        }
        assertEquals("key_123", Config.apiKey)
        // The last three classes are the name and expiry models. object_detection is the
        // modelClass of ObjectDetectModelFetcher.
        assertTrue(
            UpdatingModelWebFetcher.fetchedModelClasses.containsAll(
                listOf("object_detection", "bob", "ocr", "text_detection", "alphabet_detection", "expiry_detection")
            )
        )

        val prepared = AtomicInteger()
        // The callback count shows prepareScan calls it once within 500 ms and replaces the API
        // key.
        CardVerifyActivity.prepareScan(app, "key_456", false, true) { prepared.incrementAndGet() }
        Thread.sleep(500)
        assertEquals(1, prepared.get())
        assertEquals("key_456", Config.apiKey)
    }

    @Test
    fun isSupportedNeedsACamera() {
        // The check reads FEATURE_CAMERA_ANY. It is switched off and then back on, so the feature
        // is left on for the tests that follow.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        assertFalse(CardVerifyActivity.isSupported(app))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        assertTrue(CardVerifyActivity.isSupported(app))
    }
}
