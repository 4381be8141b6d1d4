package com.beldalio.cardverifyui.detection

import android.content.Context
import android.graphics.RectF
import android.util.Size
import com.beldalio.cardverifyui.aggregate.rearrangeLocations
import com.beldalio.scan.framework.FetchedData
import com.beldalio.scan.framework.Fetcher
import com.beldalio.scan.framework.TrackedImage
import com.beldalio.scan.framework.UpdatingModelWebFetcher
import com.beldalio.scan.framework.image.MLImage
import com.beldalio.scan.framework.ml.TFLAnalyzerFactory
import com.beldalio.scan.framework.ml.TensorFlowLiteAnalyzer
import com.beldalio.scan.payment.FrameDetails
import com.beldalio.scan.payment.ModelManager
import java.nio.ByteBuffer
import org.tensorflow.lite.Interpreter

/**
 * This analyzer runs a TensorFlow Lite object detection model over the square crop of a frame.
 * The model writes the box locations of each feature map column by column, which
 * [rearrangeLocations] puts back in box order, and a score per label for each box.
 */
class ObjectDetect(
    interpreter: Interpreter
) : TensorFlowLiteAnalyzer<
    ObjectDetect.Input,
    ByteBuffer,
    ObjectDetect.ModelPrediction,
    Map<Int, Array<FloatArray>>
>(interpreter) {

    companion object {
        val FEATURE_MAP_SIZES = intArrayOf(19, 10)
        const val PRIORS_PER_CELL = 3
        const val COORDINATES_PER_BOX = 4
        const val NUM_LABELS = 14
        const val CONFIDENCE_THRESHOLD = 0.5F
        val NUM_BOXES = FEATURE_MAP_SIZES.sumOf { it * it } * PRIORS_PER_CELL
    }

    data class Input(
        val image: TrackedImage<MLImage>,
        val previewSize: Size,
        val iin: String?,
        val details: FrameDetails
    )

    /**
     * A detected object, in the coordinates of the image that was analyzed.
     */
    data class Box(val rect: RectF, val label: Int, val confidence: Float)

    data class ModelPrediction(
        val boxes: List<Box>,
        val iin: String?,
        val imageSize: Size,
        val frameDetails: FrameDetails
    )

    override suspend fun transformData(data: Input): ByteBuffer = data.image.image.data

    override suspend fun executeInference(
        interpreter: Interpreter,
        data: ByteBuffer
    ): Map<Int, Array<FloatArray>> {
        val outputs = mapOf(
            0 to arrayOf(FloatArray(NUM_BOXES * COORDINATES_PER_BOX)),
            1 to arrayOf(FloatArray(NUM_BOXES * NUM_LABELS))
        )
        interpreter.runForMultipleInputsOutputs(arrayOf(data), outputs)
        return outputs
    }

    /**
     * Each box takes the label of its highest score; boxes whose score is under
     * [CONFIDENCE_THRESHOLD] are dropped. Locations are fractions of the image size.
     */
    override suspend fun interpretMLOutput(
        data: Input,
        mlOutput: Map<Int, Array<FloatArray>>
    ): ModelPrediction {
        val locations = rearrangeLocations(
            mlOutput.getValue(0),
            FEATURE_MAP_SIZES,
            PRIORS_PER_CELL * COORDINATES_PER_BOX,
            1
        )[0]
        val scores = mlOutput.getValue(1)[0]
        val width = data.previewSize.width
        val height = data.previewSize.height

        val boxes = (0 until NUM_BOXES).mapNotNull { box ->
            val label = (0 until NUM_LABELS).maxBy { scores[box * NUM_LABELS + it] }
            val confidence = scores[box * NUM_LABELS + label]
            val at = box * COORDINATES_PER_BOX
            if (confidence < CONFIDENCE_THRESHOLD) null else Box(
                RectF(locations[at] * width, locations[at + 1] * height, locations[at + 2] * width, locations[at + 3] * height),
                label,
                confidence
            )
        }
        data.image.tracker.trackResult("object_detection_prediction_complete")
        return ModelPrediction(boxes, data.iin, data.previewSize, data.details)
    }

    class Factory(
        context: Context,
        fetchedData: FetchedData,
        threads: Int = 2
    ) : TFLAnalyzerFactory<Input, ModelPrediction, ObjectDetect>(context, fetchedData) {
        override val tfOptions: Interpreter.Options =
            Interpreter.Options()
                .setUseNNAPI(false)
                .setNumThreads(threads)

        // Returns null when no interpreter could be created.
        override suspend fun newInstance(): ObjectDetect? = createInterpreter()?.let {
            ObjectDetect(it)
        }
    }

    class ObjectDetectModelFetcher(context: Context) : UpdatingModelWebFetcher(context) {
        override val modelClass: String = "object_detection"
        override val modelFrameworkVersion: Int = 1
        override val defaultModelVersion: String = "1.0.0"
        override val defaultModelFileName: String = "object_detection.1.0.0.tflite"
    }
}

internal object ObjectDetectModelManager : ModelManager() {
    override fun getModelFetcher(context: Context): Fetcher = ObjectDetect.ObjectDetectModelFetcher(context)
}

internal object PreviewConstants {
    /**
     * The square crop of the preview is halved before object detection.
     */
    const val SCALE_FACTOR = 0.5F
}
