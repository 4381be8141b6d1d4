/*
 * Turns one saved camera frame into inputs for three analyzers, runs those analyzers concurrently
 * and joins their outputs into one result. The preview image is cropped and zoomed into a model
 * image for the BOB analyzer, cropped to a square and scaled for object detection, and passed with
 * its bounds and card finder for name and expiry. Each image input runs its tracker before the
 * input is built. All three analyses start as async jobs in the caller's scope and are awaited
 * together.
 */
package com.beldalio.cardverifyui.analyzer

import android.graphics.Rect
import android.util.Size
import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.cardverifyui.detection.BobImageCropTracker
import com.beldalio.cardverifyui.detection.ObjectDetect
import com.beldalio.cardverifyui.detection.ObjectDetectionImageCropTracker
import com.beldalio.cardverifyui.detection.PreviewConstants
import com.beldalio.scan.framework.TrackedImage
import com.beldalio.scan.framework.image.cropWithFill
import com.beldalio.scan.framework.image.scale
import com.beldalio.scan.framework.image.size
import com.beldalio.scan.framework.image.toMLImage
import com.beldalio.scan.framework.image.zoom
import com.beldalio.scan.framework.util.adjustSizeToAspectRatio
import com.beldalio.scan.framework.util.centerOn
import com.beldalio.scan.framework.util.projectRegionOfInterest
import com.beldalio.scan.framework.util.toRect
import com.beldalio.scan.payment.cropCameraPreviewToSquare
import com.beldalio.scan.payment.analyzer.NameAndExpiryAnalyzer
import com.beldalio.scan.payment.card.PaymentCardUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * The state is Unit and is handed unchanged to every analyzer.
 */
internal class AnalyzeFrameLambda(
    private val frame: SavedFrame,
    private val analyzers: CardVerifyAnalyzer,
    private val state: Unit
) {
    /**
     * Suspends while the three jobs are awaited, so a failure in any job is rethrown here on
     * await.
     */
    suspend operator fun invoke(
        scope: CoroutineScope
    ): CardVerifyAnalyzer.Result {
        // use the IIN of the frame's PAN when it has one, otherwise fall back to the analyzer's PAN
        val iin = frame.pan?.let {
            PaymentCardUtils.iin(it)
        } ?: analyzers.pan

        // crop around the card finder projected onto the camera image, then zoom into its center
        val imageSize = frame.frame.cameraPreviewImage.image.image.size()
        val projectedCardFinder = frame.frame.cameraPreviewImage.previewImageBounds.projectRegionOfInterest(
            imageSize,
            frame.frame.cardFinder
        )
        // Throws IllegalArgumentException when the projected card finder reaches outside the
        // image, so the crops below only see a card finder inside the image bounds.
        require(imageSize.toRect().contains(projectedCardFinder)) {
            "cardFinder cannot be projected onto imageSize"
        }

        // Crops a region of aspect ratio 0.5625 from the image, centred on the projected card
        // finder, with fill where it goes past the image edges. The zoom then gets a 224x224 area,
        // the rectangle 112..336 and a 448x448 output size.
        val bobInput = frame.frame.cameraPreviewImage.image.image
            .cropWithFill(
                imageSize.adjustSizeToAspectRatio(0.5625F).centerOn(projectedCardFinder)
            ).zoom(
                Size(224, 224).centerOn(imageSize.adjustSizeToAspectRatio(0.5625F).toRect()),
                Rect(112, 112, 336, 336),
                Size(448, 448)
            ).toMLImage().let {
            // runBlocking holds this thread until track() returns, even though the caller is a
            // coroutine.
            runBlocking { BobImageCropTracker(frame.frame.cameraPreviewImage.image).track() }
            BobAnalyzer.Input(
                bobImage = TrackedImage(it, frame.frame.cameraPreviewImage.image.tracker),
                frameDetails = frame.details
            )
        }

        val squarePreview = cropCameraPreviewToSquare(
            frame.frame.cameraPreviewImage.image.image,
            frame.frame.cameraPreviewImage.previewImageBounds,
            frame.frame.cardFinder
        )
        // The square crop is scaled by PreviewConstants.SCALE_FACTOR before conversion, while
        // previewSize below keeps the unscaled square size.
        val objectInput = squarePreview.scale(PreviewConstants.SCALE_FACTOR)
            .toMLImage(127.5F, 128.5F)
            .let {
                runBlocking { ObjectDetectionImageCropTracker(frame.frame.cameraPreviewImage.image).track() }
                ObjectDetect.Input(
                    image = TrackedImage(it, frame.frame.cameraPreviewImage.image.tracker),
                    previewSize = squarePreview.size(),
                    iin = iin,
                    details = frame.details
                )
            }

        val nameAndExpiryInput = NameAndExpiryAnalyzer.Input(
            frame.frame.cameraPreviewImage.image,
            frame.frame.cameraPreviewImage.previewImageBounds,
            frame.frame.cardFinder
        )

        // All three jobs start before any await, so they can overlap. A null analyzer makes its
        // job return null.
        val bobAnalyzerResult = scope.async {
            analyzers.bobAnalyzer?.analyze(bobInput, state)
        }
        val objectAnalyzerResult = scope.async {
            analyzers.objectAnalyzer?.analyze(objectInput, state)
        }
        val nameAndExpiryResult = scope.async {
            analyzers.nameAndExpiryAnalyzer?.analyze(nameAndExpiryInput, state)
        }

        // The result is always given the analyzer's PAN, even when the IIN came from the frame's.
        return CardVerifyAnalyzer.Result(
            pan = analyzers.pan,
            objectResult = objectAnalyzerResult.await(),
            bobResult = bobAnalyzerResult.await(),
            nameAndExpiryPrediction = nameAndExpiryResult.await(),
        )
    }
}
