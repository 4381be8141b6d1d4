/*
 * Tests the scanning rules apart from the screen. It checks how MainLoopAggregator moves through
 * states on OCR predictions and how CardResultAggregator and checkCardPresence judge a card. It
 * also covers how name and expiry are picked across frames, where the bob model's input is
 * cropped, and how ObjectDetect decodes raw model output. Every aggregator result is paired with
 * one fixed 4x4 frame and one set of frame details. The helpers run the completion aggregators
 * inside runBlocking and return what their listener captured.
 */
package com.beldalio.cardverifyui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator
import com.beldalio.cardverify.ui.base.result.MainLoopAggregator.State
import com.beldalio.cardverify.ui.local.result.CompletionLoopListener
import com.beldalio.cardverify.ui.local.result.CompletionLoopResult
import com.beldalio.cardverify.ui.local.result.InvalidReason
import com.beldalio.cardverifyui.aggregate.CardResultAggregator
import com.beldalio.cardverifyui.aggregate.checkCardPresence
import com.beldalio.cardverifyui.analyzer.CardVerifyAnalyzer
import com.beldalio.cardverifyui.completionloop.CompletionLoopAggregator
import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.cardverifyui.detection.ObjectDetect
import com.beldalio.scan.framework.AggregateResultListener
import com.beldalio.scan.framework.Analyzer
import com.beldalio.scan.framework.CameraPreviewImage
import com.beldalio.scan.framework.Stats
import com.beldalio.scan.framework.TrackedImage
import com.beldalio.scan.framework.image.MLImage
import com.beldalio.scan.payment.FrameDetails
import com.beldalio.scan.payment.analyzer.NameAndExpiryAnalyzer
import com.beldalio.scan.payment.ml.ExpiryDetect
import com.beldalio.scan.payment.ml.SSDOcr
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.tensorflow.lite.Interpreter
import com.beldalio.cardverifyui.completionloop.CompletionLoopListener as LoopListener
import com.beldalio.cardverifyui.completionloop.CompletionLoopResult as LoopResult

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val visa = "4242424242424242"
    private val master = "5555555555554444"
    private val details = FrameDetails(true, 1f, 0f, 0f)
    private val input = SSDOcr.Input(
        CameraPreviewImage(TrackedImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Stats.trackTask("t")), Rect(0, 0, 4, 4)),
        Rect(0, 0, 4, 4)
    )
    /**
     * Every result fed in by the helpers below is paired with this one frame, saved with the visa
     * number.
     */
    private val frame = SavedFrame(visa, input, details)

    /**
     * Makes one box per label, each with an empty rectangle and confidence 0.9; obj() with no
     * labels gives a prediction with no boxes.
     */
    private fun obj(vararg labels: Int) =
        ObjectDetect.ModelPrediction(labels.map { ObjectDetect.Box(RectF(), it, 0.9f) }, null, Size(1, 1), details)

    private fun bob(cardConfidence: Float = 0f, printConfidence: Float = 0f, screenConfidence: Float = 0f) =
        BobAnalyzer.Prediction(cardConfidence, printConfidence, screenConfidence, details)

    /**
     * The first result field stays null, and name and expiry are both null unless given.
     */
    private fun result(o: ObjectDetect.ModelPrediction? = obj(), b: BobAnalyzer.Prediction? = bob(), name: String? = null, expiry: ExpiryDetect.Expiry? = null) =
        CardVerifyAnalyzer.Result(null, o, b, NameAndExpiryAnalyzer.Prediction(name, expiry))

    /**
     * The listener stores its result during onAllDataProcessed, and out!! throws if that call
     * returns without reporting. pan is the expected number: validationOutcomes shows a
     * mismatching pan failing validation.
     */
    private fun complete(pan: String?, vararg results: CardVerifyAnalyzer.Result): CompletionLoopResult = runBlocking {
        var out: CompletionLoopResult? = null
        val aggregator = CardResultAggregator(context, pan, object : CompletionLoopListener {
            override suspend fun onCompletionLoopDone(result: CompletionLoopResult) { out = result }
        }, null)
        results.forEach { aggregator.onResult(it, frame) }
        aggregator.onAllDataProcessed()
        out!!
    }

    private fun verdict(pan: String?, vararg results: CardVerifyAnalyzer.Result) =
        complete(pan, *results).let { it.isCardValid to it.invalidReason }

    @Test
    fun mainLoopMovesThroughStatesToCorrect() = runBlocking {
        val states = mutableListOf<State>()
        val finals = mutableListOf<MainLoopAggregator.FinalResult>()
        val listener = object : AggregateResultListener<MainLoopAggregator.InterimResult, MainLoopAggregator.FinalResult> {
            override suspend fun onInterimResult(result: MainLoopAggregator.InterimResult) { states.add(result.state) }
            override suspend fun onResult(result: MainLoopAggregator.FinalResult) { finals.add(result) }
        }
        // The visa number matches IIN 424242 and last four 4242; master doesn't.
        val aggregator = MainLoopAggregator(listener, "424242", "4242")
        // One empty prediction, then five reads of the visa number. onResult returns true only on
        // the last one, when the state reaches Correct.
        val verdicts = listOf(null, visa, visa, visa, visa, visa)
            .map { aggregator.onResult(SSDOcr.Prediction(it, details), input) }

        assertEquals(listOf(false, false, false, false, false, true), verdicts)
        // Traced: the empty read gives NotFound, matching reads one and two give FoundShort, three
        // and four give FoundLong, and the fifth gives Correct.
        assertEquals(
            listOf(State.NotFound, State.FoundShort, State.FoundShort, State.FoundLong, State.FoundLong, State.Correct),
            states
        )
        // The final result keeps one saved frame per matching read, five in all; the empty read
        // adds none.
        assertEquals(listOf(MainLoopAggregator.FinalResult(visa, List(5) { SavedFrame(visa, input, details) })), finals)

        states.clear()
        // A fresh aggregator, so the earlier reads don't count. A mismatching number goes straight
        // to Wrong and sends no final result, so finals still holds one entry.
        val wrong = MainLoopAggregator(listener, "424242", "4242")
        assertEquals(false, wrong.onResult(SSDOcr.Prediction(master, details), input))
        assertEquals(listOf(State.Wrong), states)
        assertEquals(1, finals.size)
    }

    @Test
    fun validationOutcomes() {
        // These bob confidences pass together with a label-3 box. The default bob() has all three
        // confidences at zero and fails.
        val passingBob = bob(cardConfidence = 0.2f, printConfidence = 0.5f, screenConfidence = 0.5f)
        // With no results at all the reason is ModelDownloadFailure, not ValidationFailure.
        assertEquals(false to InvalidReason.ModelDownloadFailure, verdict(visa))
        assertEquals(true to null, verdict(visa, result(o = obj(3), b = passingBob)))
        // Either model's evidence alone fails: a label-3 box with zero bob confidences, or passing
        // bob with no boxes. A passing pair checked against the master number also fails.
        assertEquals(false to InvalidReason.ValidationFailure, verdict(visa, result(o = obj(3))))
        assertEquals(false to InvalidReason.ValidationFailure, verdict(visa, result(b = passingBob)))
        assertEquals(false to InvalidReason.ValidationFailure, verdict(master, result(o = obj(3), b = passingBob)))

        runBlocking {
            // No frames give false, and one label-3 frame gives true for visa but false for
            // master. Of two frames, one lacking the box makes it false, while two that both have
            // it give true.
            assertEquals(false, checkCardPresence(context, emptyList(), visa))
            assertEquals(true, checkCardPresence(context, listOf(obj(3)), visa))
            assertEquals(false, checkCardPresence(context, listOf(obj(3)), master))
            assertEquals(false, checkCardPresence(context, listOf(obj(3), obj()), visa))
            assertEquals(true, checkCardPresence(context, listOf(obj(3), obj(3)), visa))
        }
    }

    @Test
    fun nameAndExpiryNeedTwoAgreeingFrames() = runBlocking {
        // once holds two frames that disagree, so each name and expiry is seen once. twice adds a
        // second JANE DOE with December expiry, so that pair is seen twice.
        val dec = ExpiryDetect.Expiry("12", "29")
        val jan = ExpiryDetect.Expiry("01", "30")
        val once = listOf(result(name = "JANE DOE", expiry = dec), result(name = "JOHN ROE", expiry = jan))
        val twice = once + result(name = "JANE DOE", expiry = dec)

        val summary = { r: CompletionLoopResult -> listOf(r.cardholderName, r.expiryMonth, r.expiryYear) }
        // In CardResultAggregator a value seen once is dropped, leaving name and expiry null; a
        // value seen twice is reported.
        assertEquals(listOf(null, null, null), summary(complete(visa, *once.toTypedArray())))
        assertEquals(listOf("JANE DOE", "12", "29"), summary(complete(visa, *twice.toTypedArray())))

        // Runs CompletionLoopAggregator directly and counts frames through onFrameProcessed. The
        // count equals the number of results fed in, and the loop result chooses name and expiry
        // by the same two-frame rule.
        val loop = { results: List<CardVerifyAnalyzer.Result> ->
            var frames = 0
            var out: LoopResult? = null
            val aggregator = CompletionLoopAggregator(object : LoopListener {
                override suspend fun onFrameProcessed(result: CardVerifyAnalyzer.Result, frame: SavedFrame) { frames++ }
                override suspend fun onLoopCompleted(result: LoopResult) { out = result }
            }, null)
            runBlocking {
                results.forEach { aggregator.onResult(it, frame) }
                aggregator.onAllDataProcessed()
            }
            listOf(frames, out!!.name, out!!.expiryMonth, out!!.expiryYear)
        }
        assertEquals(listOf(2, null, null, null), loop(once))
        assertEquals(listOf(3, "JANE DOE", "12", "29"), loop(twice))
    }


    @Test
    fun bobInputIsCenteredOnTheCardFinder() = runBlocking {
        // A black 480x640 image with a white 20x20 square over x 230 to 249 and y 310 to 329,
        // around the point (240, 320).
        val image = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.BLACK)
        for (x in 230 until 250) for (y in 310 until 330) image.setPixel(x, y, Color.WHITE)
        val preview = CameraPreviewImage(TrackedImage(image, Stats.trackTask("t")), Rect(0, 0, 480, 640))
        // The card finder spans x 48 to 432 and y 199 to 441, so its centre is ((48+432)/2,
        // (199+441)/2) = (240, 320), on the white square.
        val saved = SavedFrame(visa, SSDOcr.Input(preview, Rect(48, 199, 432, 441)), details)
        var bobImage: MLImage? = null
        // Captures the image that CardVerifyAnalyzer hands to the bob analyzer and answers with an
        // all-zero prediction.
        val bobAnalyzer = object : Analyzer<BobAnalyzer.Input, Any, BobAnalyzer.Prediction> {
            override suspend fun analyze(data: BobAnalyzer.Input, state: Any) = bob().also { bobImage = data.bobImage.image }
        }

        // Only the bob analyzer is supplied; the other three are null.
        CardVerifyAnalyzer(null, null, bobAnalyzer, null).analyze(saved, Unit)
        assertEquals(448, bobImage!!.width)
        // The offset reads row 224, column 224 of the 448-wide input, at three 4-byte floats per
        // pixel: (224*448 + 224)*12 = 1206912. A first channel of 1 there means white, so the
        // crop's centre lies on the finder's centre.
        assertEquals(1f, bobImage!!.data.getFloat((224 * 448 + 224) * 3 * 4), 0f)
    }
    @Test
    fun objectDetectDecodesRearrangedLocations() = runBlocking {
        // Only interpretMLOutput is exercised, on hand-built output: map key 0 holds box locations
        // and key 1 holds per-label scores.
        val detect = ObjectDetect(Interpreter(ByteBuffer.allocateDirect(0)))
        val image = TrackedImage(MLImage(1, 1, ByteBuffer.allocate(0)), Stats.trackTask("o"))
        // Decoded boxes are scaled to 200x80: x coordinates by 200, y coordinates by 80.
        val data = ObjectDetect.Input(image, Size(200, 80), null, details)
        val labels = ObjectDetect.NUM_LABELS
        val locations = FloatArray(ObjectDetect.NUM_BOXES * ObjectDetect.COORDINATES_PER_BOX)
        val scores = FloatArray(ObjectDetect.NUM_BOXES * labels)
        // In the first layer a box's four coordinates are stored 19 floats apart, so box 0's left,
        // top, right and bottom go at indices 0, 19, 38 and 57.
        floatArrayOf(0.25f, 0.125f, 0.75f, 0.5f).forEachIndexed { k, v -> locations[k * 19] = v }
        // Box 0 scores 0.9 for label 3. Box 1 scores 0.49 for label 5 and is not reported, while
        // the 0.5 score set below is reported.
        scores[3] = 0.9f
        scores[labels + 5] = 0.49f

        val prediction = detect.interpretMLOutput(data, mapOf(0 to arrayOf(locations), 1 to arrayOf(scores)))
        // Traced: 0.25*200 = 50, 0.125*80 = 10, 0.75*200 = 150 and 0.5*80 = 40.
        assertEquals(listOf(ObjectDetect.Box(RectF(50f, 10f, 150f, 40f), 3, 0.9f)), prediction.boxes)

        // Second-layer boxes start after the first layer's 19*19*PRIORS_PER_CELL boxes.
        val secondLayerBox = 19 * 19 * ObjectDetect.PRIORS_PER_CELL
        val offset = secondLayerBox * ObjectDetect.COORDINATES_PER_BOX
        // In this layer a box's coordinates are stored 10 floats apart.
        floatArrayOf(0.5f, 0.25f, 1f, 0.75f).forEachIndexed { k, v -> locations[offset + k * 10] = v }
        scores[secondLayerBox * labels + 7] = 0.5f
        // Gives 0.5*200 = 100, 0.25*80 = 20, 1*200 = 200 and 0.75*80 = 60 for the new box, listed
        // after box 0. Boxes that score zero add nothing, so there are two in all.
        val both = detect.interpretMLOutput(data, mapOf(0 to arrayOf(locations), 1 to arrayOf(scores))).boxes
        assertEquals(ObjectDetect.Box(RectF(100f, 20f, 200f, 60f), 7, 0.5f), both.last())
        assertEquals(2, both.size)
    }
}
