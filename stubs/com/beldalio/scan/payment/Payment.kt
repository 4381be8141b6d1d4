/*
 * Stand-in for the maker's payment card scan library (com.beldalio.scan.payment), which no
 * registry serves: model managers, frame details and the square crop of the camera preview.
 */
package com.beldalio.scan.payment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.beldalio.scan.framework.FetchedData
import com.beldalio.scan.framework.Fetcher
import com.beldalio.scan.framework.UpdatingModelWebFetcher
import com.beldalio.scan.framework.image.cropWithFill
import com.beldalio.scan.framework.image.size
import com.beldalio.scan.framework.util.projectRegionOfInterest
import kotlin.math.max

/** Fetches a model through its fetcher once, and hands back the same model afterwards. */
abstract class ModelManager {
    private var fetchedData: FetchedData? = null

    abstract fun getModelFetcher(context: Context): Fetcher

    suspend fun fetchModel(context: Context, forImmediateUse: Boolean, isOptional: Boolean): FetchedData =
        fetchedData?.takeIf { it.successfullyFetched }
            ?: getModelFetcher(context).fetchData(forImmediateUse, isOptional).also { fetchedData = it }
}

/** What the main loop saw in a frame: whether it read a number, and which side of a card it saw. */
data class FrameDetails(
    val hasPan: Boolean,
    val panSideConfidence: Float,
    val noPanSideConfidence: Float,
    val noCardConfidence: Float
)

/** A stand-in model fetcher of this library's models: fixed class, version and file name. */
internal class PaymentModelFetcher(
    context: Context,
    override val modelClass: String,
    override val defaultModelVersion: String,
    override val modelFrameworkVersion: Int = 1
) : UpdatingModelWebFetcher(context) {
    override val defaultModelFileName: String = "$modelClass.$defaultModelVersion.tflite"
}

object TextDetectModelManager : ModelManager() {
    override fun getModelFetcher(context: Context): Fetcher = PaymentModelFetcher(context, "text_detection", "1.0.0")
}

/**
 * Crops the camera image to the square around the view finder: the view finder, given in the
 * preview's coordinates, is projected onto the image and widened to a square on its center.
 */
fun cropCameraPreviewToSquare(cameraPreviewImage: Bitmap, previewBounds: Rect, viewFinder: Rect): Bitmap {
    val projected = previewBounds.projectRegionOfInterest(cameraPreviewImage.size(), viewFinder)
    val side = max(projected.width(), projected.height())
    val left = projected.centerX() - side / 2
    val top = projected.centerY() - side / 2
    return cameraPreviewImage.cropWithFill(Rect(left, top, left + side, top + side))
}
