/*
 * Stand-in for the payment library's name and expiry analyzer
 * (com.beldalio.scan.payment.analyzer.NameAndExpiryAnalyzer). The models can't run here: it
 * reports the name and expiry of the card that the camera stand-in showed in the frame, each only
 * when its extraction is enabled and its models were fetched.
 */
package com.beldalio.scan.payment.analyzer

import android.graphics.Bitmap
import android.graphics.Rect
import com.beldalio.scan.framework.Analyzer
import com.beldalio.scan.framework.AnalyzerFactory
import com.beldalio.scan.framework.TrackedImage
import com.beldalio.scan.payment.ml.AlphabetDetect
import com.beldalio.scan.payment.ml.ExpiryDetect
import com.beldalio.scan.payment.ml.TextDetect
import com.beldalio.scan.ui.camera.CameraStandIn

class NameAndExpiryAnalyzer(
    private val nameEnabled: Boolean,
    private val expiryEnabled: Boolean
) : Analyzer<NameAndExpiryAnalyzer.Input, Any, NameAndExpiryAnalyzer.Prediction> {

    data class Input(val cameraPreviewImage: TrackedImage<Bitmap>, val previewBounds: Rect, val cardFinder: Rect)

    data class Prediction(val name: String?, val expiry: ExpiryDetect.Expiry?)

    override suspend fun analyze(data: Input, state: Any): Prediction {
        val card = CameraStandIn.cardShownIn(data.cameraPreviewImage.image)
        val month = card?.expiryMonth
        val year = card?.expiryYear
        return Prediction(
            name = card?.name?.takeIf { nameEnabled },
            expiry = if (expiryEnabled && month != null && year != null) ExpiryDetect.Expiry(month, year) else null
        )
    }

    class Factory(
        private val textDetectFactory: TextDetect.Factory,
        private val alphabetDetectFactory: AlphabetDetect.Factory,
        private val expiryDetectFactory: ExpiryDetect.Factory,
        private val enableNameExtraction: Boolean,
        private val enableExpiryExtraction: Boolean
    ) : AnalyzerFactory<Input, Any, Prediction, NameAndExpiryAnalyzer> {
        override suspend fun newInstance(): NameAndExpiryAnalyzer = NameAndExpiryAnalyzer(
            enableNameExtraction && textDetectFactory.fetchedData.successfullyFetched &&
                alphabetDetectFactory.fetchedData.successfullyFetched,
            enableExpiryExtraction && textDetectFactory.fetchedData.successfullyFetched &&
                expiryDetectFactory.fetchedData.successfullyFetched
        )
    }
}
