/*
 * Stand-in for the payment library's ML models (com.beldalio.scan.payment.ml). The models can't
 * run here: the main loop's OCR (SSDOcr) reports the number of the card that the camera stand-in
 * showed in the frame, and nothing when it showed none.
 */
package com.beldalio.scan.payment.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.beldalio.scan.framework.Analyzer
import com.beldalio.scan.framework.AnalyzerFactory
import com.beldalio.scan.framework.CameraPreviewImage
import com.beldalio.scan.framework.FetchedData
import com.beldalio.scan.framework.Fetcher
import com.beldalio.scan.payment.FrameDetails
import com.beldalio.scan.payment.ModelManager
import com.beldalio.scan.payment.PaymentModelFetcher
import com.beldalio.scan.ui.camera.CameraStandIn

object TextDetect {
    class Factory(val context: Context, val fetchedData: FetchedData)
}

object AlphabetDetect {
    class Factory(val context: Context, val fetchedData: FetchedData)
}

object ExpiryDetect {
    class Factory(val context: Context, val fetchedData: FetchedData)

    data class Expiry(val month: String, val year: String)
}

object AlphabetDetectModelManager : ModelManager() {
    override fun getModelFetcher(context: Context): Fetcher = PaymentModelFetcher(context, "alphabet_detection", "1.0.0")
}

object ExpiryDetectModelManager : ModelManager() {
    override fun getModelFetcher(context: Context): Fetcher = PaymentModelFetcher(context, "expiry_detection", "1.0.0")
}

object SSDOcrModelManager : ModelManager() {
    override fun getModelFetcher(context: Context): Fetcher = PaymentModelFetcher(context, "ocr", "1.0.0")
}

/** The main loop's OCR: reads the card number of one camera frame. */
class SSDOcr : Analyzer<SSDOcr.Input, Any, SSDOcr.Prediction> {
    data class Input(val cameraPreviewImage: CameraPreviewImage<Bitmap>, val cardFinder: Rect)

    data class Prediction(val pan: String?, val details: FrameDetails)

    override suspend fun analyze(data: Input, state: Any): Prediction {
        val pan = CameraStandIn.cardShownIn(data.cameraPreviewImage.image.image)?.number
        return Prediction(
            pan,
            FrameDetails(
                hasPan = pan != null,
                panSideConfidence = if (pan != null) 1F else 0F,
                noPanSideConfidence = 0F,
                noCardConfidence = if (pan != null) 0F else 1F
            )
        )
    }

    /** Makes no analyzer when the model was not fetched. */
    class Factory(val context: Context, val fetchedData: FetchedData) : AnalyzerFactory<Input, Any, Prediction, SSDOcr> {
        override suspend fun newInstance(): SSDOcr? = if (fetchedData.successfullyFetched) SSDOcr() else null
    }
}
