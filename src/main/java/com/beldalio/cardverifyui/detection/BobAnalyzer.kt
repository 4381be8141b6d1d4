/*
 * Runs a TensorFlow Lite model on one tracked image and turns its three output scores into a
 * Prediction. The framework passes the image's byte buffer in through transformData, fills a
 * one-row, three-value array in executeInference, then maps that array in interpretMLOutput, which
 * also records a tracking event. The factory builds analyzers from fetched model data, and the
 * fetcher names the default model file, version and hash.
 */
package com.beldalio.cardverifyui.detection

import android.content.Context

import com.beldalio.scan.framework.FetchedData
import com.beldalio.scan.framework.UpdatingModelWebFetcher
import com.beldalio.scan.framework.image.MLImage
import com.beldalio.scan.framework.TrackedImage
import com.beldalio.scan.framework.ml.TFLAnalyzerFactory
import com.beldalio.scan.framework.ml.TensorFlowLiteAnalyzer
import com.beldalio.scan.payment.FrameDetails

import java.nio.ByteBuffer

import org.tensorflow.lite.Interpreter

/**
 * This analyzer runs a TensorFlow Lite model that outputs three scores for an image.
 */
class BobAnalyzer(
    interpreter: Interpreter
) : TensorFlowLiteAnalyzer<
    BobAnalyzer.Input,
    ByteBuffer,
    BobAnalyzer.Prediction,
    Array<FloatArray>
>(interpreter) {

    companion object {}

    /**
     * The buffer goes to the interpreter unchanged, so it must already match the model's input
     * layout; nothing here resizes or normalises it.
     */
    override suspend fun transformData(data: Input): ByteBuffer = data.bobImage.image.data

    override suspend fun executeInference(
        interpreter: Interpreter,
        data: ByteBuffer
    ): Array<FloatArray> {
        // Shaped [1][3] for a batch of one with three scores; interpreter.run writes into it in
        // place, so each call gets its own array.
        val outputArray = arrayOf(FloatArray(3))
        interpreter.run(data, outputArray)
        return outputArray
    }

    override suspend fun interpretMLOutput(
        data: Input,
        mlOutput: Array<FloatArray>
    ) = predict(data, mlOutput)

    private suspend fun predict(
        data: Input,
        result: Array<FloatArray>
    ): Prediction {
        // Index 0 becomes cardConfidence, 1 printConfidence and 2 screenConfidence, so an output
        // of [[0.9, 0.05, 0.05]] gives a card score of 0.9.
        val prediction = Prediction(result[0][0], result[0][1], result[0][2], data.frameDetails)
        data.bobImage.tracker.trackResult("bob_detect_prediction_complete")
        return prediction
    }

    class BobAnalyzerFactory(
        context: Context,
        fetchedData: FetchedData,
        threads: Int = 2
    ) : TFLAnalyzerFactory<
        Input,
        Prediction,
        BobAnalyzer
    >(context, fetchedData) {
        // NNAPI is off and the interpreter uses threads threads, two unless the caller passes
        // another count.
        override val tfOptions: Interpreter.Options =
            Interpreter.Options()
                .setUseNNAPI(false)
                .setNumThreads(threads)

        // Yields null when no interpreter can be created, so callers must handle a missing
        // analyzer.
        override suspend fun newInstance(): BobAnalyzer? = createInterpreter()?.let {
            BobAnalyzer(it)
        }
    }

    data class Input(
        val bobImage: TrackedImage<MLImage>,
        val frameDetails: FrameDetails
    )

    data class Prediction(
        val cardConfidence: Float,
        val printConfidence: Float,
        val screenConfidence: Float,
        val frameDetails: FrameDetails
    ) {
        /**
         * Leaves out the scores and frame details, so logs show only the fixed text.
         */
        override fun toString(): String = "Prediction"
    }

    class BobModelFetcher(context: Context) : UpdatingModelWebFetcher(context) {
        override val modelClass: String = "bob"
        override val modelFrameworkVersion: Int = 3
        override val defaultModelVersion: String = "1.3.154.16"
        override val defaultModelFileName: String = "ZSD.1.3.154.16.tflite"
        override val defaultModelHashAlgorithm: String = "SHA-256"
        override val defaultModelHash: String =
            "c48a5844dd44e9362f76f04c757515f7f65870e480a748828caeef19c03da586"
    }
}
