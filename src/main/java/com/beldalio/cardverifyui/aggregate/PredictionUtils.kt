package com.beldalio.cardverifyui.aggregate

import android.content.Context
import android.util.Base64
import com.beldalio.cardverifyui.crypto.encrypt
import com.beldalio.cardverifyui.detection.ObjectDetect
import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.cardverifyui.results.ChallengedPaymentCard
import com.beldalio.cardverifyui.results.EncryptedPayload
import com.beldalio.cardverifyui.results.HardwareChecks
import com.beldalio.cardverifyui.results.ModelVersion
import com.beldalio.cardverifyui.results.ObjectDetectionBox
import com.beldalio.cardverifyui.results.ObjectDetectionResult
import com.beldalio.cardverifyui.results.OcrResult
import com.beldalio.cardverifyui.results.SavedFrameInfo
import com.beldalio.cardverifyui.results.ScanResult
import com.beldalio.cardverifyui.results.ScreenDetectionResult
import com.beldalio.scan.framework.Config
import com.beldalio.scan.framework.api.dto.AppInfo
import com.beldalio.scan.framework.api.dto.ClientDevice
import com.beldalio.scan.framework.api.dto.ScanStatistics
import com.beldalio.scan.framework.ml.getLoadedModelVersions
import com.beldalio.scan.framework.util.AppDetails
import com.beldalio.scan.framework.util.Device
import com.beldalio.scan.payment.card.CardIssuer
import com.beldalio.scan.payment.card.CardType
import com.beldalio.scan.payment.card.PaymentCard
import com.beldalio.scan.payment.card.PaymentCardUtils

/**
 * Scores each prediction from its detected label counts, the card issuer and the card type, and
 * decides whether the average score (without the highest one when there are several) exceeds 0.3.
 */
internal suspend fun checkCardPresence(
    context: Context,
    predictions: List<ObjectDetect.ModelPrediction>,
    cardNumber: String?,
): Boolean {
    // With no predictions there is nothing to score, so the card is reported as absent instead of
    // averaging an empty list.
    if (predictions.isEmpty()) {
        return false
    }

    val scores = predictions.map { prediction ->
        val labelCounts = prediction.boxes.map { it.label }.groupingBy { it }.eachCount()
        // Passes the counts to LabelRecord by position, in label order 0 to 13, using 0 for labels
        // with no box.
        val labelRecord = LabelRecord(
            labelCounts[0] ?: 0,
            labelCounts[1] ?: 0,
            labelCounts[2] ?: 0,
            labelCounts[3] ?: 0,
            labelCounts[4] ?: 0,
            labelCounts[5] ?: 0,
            labelCounts[6] ?: 0,
            labelCounts[7] ?: 0,
            labelCounts[8] ?: 0,
            labelCounts[9] ?: 0,
            labelCounts[10] ?: 0,
            labelCounts[11] ?: 0,
            labelCounts[12] ?: 0,
            labelCounts[13] ?: 0,
        )
        // A non-null cardNumber takes precedence. Otherwise the issuer and type come from the IIN
        // that this prediction carries.
        val iin = cardNumber?.let { PaymentCardUtils.iin(it) } ?: prediction.iin
        val issuer = cardNumber?.let { PaymentCardUtils.getCardIssuer(it) } ?: PaymentCardUtils.getCardIssuer(iin)
        val type = cardNumber?.let { PaymentCardUtils.getCardType(context, it) } ?: PaymentCardUtils.getCardType(context, iin)

        // The base is just under the 0.3 threshold, so a prediction whose issuer and type scores
        // are both 0 never passes on its own.
        val baseScore = 0.299f

        // Some issuers reward and others penalize particular count fields. For example, a Visa
        // with lastNumber=1, middleFourNumber=1 and firstFourNumber=1 scores 0.2*2 - 0.1*1 = 0.3,
        // for a total of 0.599 before the type score.
        val issuerScore = when (issuer) {
            is CardIssuer.Visa -> (0.2f * (labelRecord.lastNumber + labelRecord.middleFourNumber)) -
                (0.1f * (labelRecord.firstFourNumber + labelRecord.firstSixNumber))
            is CardIssuer.MasterCard -> (0.2f * (labelRecord.firstFourNumber + labelRecord.firstSixNumber + labelRecord.middleFourNumber)) -
                (0.1f * labelRecord.lastNumber)
            is CardIssuer.AmericanExpress -> (0.2f * (labelRecord.firstFourNumber + labelRecord.firstSixNumber + labelRecord.lastNumber)) -
                (0.1f * labelRecord.middleFourNumber)
            is CardIssuer.Discover -> 0.2f * (labelRecord.firstFourNumber + labelRecord.firstSixNumber + labelRecord.lastNumber + labelRecord.middleFourNumber)
            is CardIssuer.JCB, is CardIssuer.DinersClub, is CardIssuer.UnionPay ->
                0.1f * (labelRecord.firstFourNumber + labelRecord.firstSixNumber + labelRecord.lastNumber + labelRecord.middleFourNumber)
            is CardIssuer.Custom, is CardIssuer.Unknown -> 0f
        }

        // Embossing counts raise the score for credit cards, lower it for debit and prepaid cards,
        // and are ignored when the type is unknown.
        val typeScore = when (type) {
            is CardType.Debit, is CardType.Prepaid -> -0.1f * labelRecord.embossingNumber
            is CardType.Credit -> 0.2f * labelRecord.embossingNumber
            is CardType.Unknown -> 0f
        }

        baseScore + issuerScore + typeScore
    }.sorted()

    // The scores are sorted ascending, so dropLast removes the single highest score. For example,
    // [0.299, 0.299, 0.899] drops 0.899 and averages 0.299, which returns false.
    return if (scores.size > 1) {
        scores.dropLast(1).average() > 0.3f
    } else {
        scores.average() > 0.3f
    }
}

/**
 * Builds the scan payload, serializes it to JSON and returns it encrypted and Base64 encoded.
 */
internal fun encodeScanRequest(
    instanceId: String,
    sessionId: String?,
    device: Device?,
    appDetails: AppDetails?,
    challengedCard: ChallengedPaymentCard?,
    scannedCard: PaymentCard?,
    objectDetectionFrames: List<ObjectDetect.ModelPrediction>?,
    screenDetectionFrames: List<BobAnalyzer.Prediction>?,
    safetyNetToken: String?
): String = Base64.encodeToString(encrypt(
    Config.json.encodeToString(

        EncryptedPayload.serializer(),
        EncryptedPayload(
            instanceId = instanceId,
            scanId = sessionId,
            device = device?.let { ClientDevice.fromDevice(it) },
            challengedCard = challengedCard,
            app = appDetails?.let { AppInfo.fromAppDetails(it) },
            scan = ScanResult(
                ocr = OcrResult(
                    scannedCard!!.pan?.let { PaymentCardUtils.iin(it) },
                    scannedCard.pan?.let { PaymentCardUtils.lastFour(it) },
                    scannedCard.expiry?.day,
                    scannedCard.expiry?.month,
                    scannedCard.expiry?.year,
                    scannedCard.cvc,
                    scannedCard.legalName,
                ),
                objectDetection = objectDetectionFrames?.map { it.toDetectionFrame() },
                screenDetection = screenDetectionFrames?.map { it.toFrameDetection() }
            ),
            stats = ScanStatistics.fromStats(),
            timestampMs = System.currentTimeMillis(),
            hardwareChecks = HardwareChecks(null),
            modelVersions = getLoadedModelVersions().map {
                // Adds one entry for each model that getLoadedModelVersions reports, including
                // models whose load failed, as marked by loadedSuccessfully.
                ModelVersion(
                    name = it.modelClass,
                    version = it.modelVersion,
                    frameworkVersion = it.modelFrameworkVersion,
                    loadedSuccessfully = it.success,
                )
            },
        )
    ).toByteArray()), Base64.NO_WRAP
)

/**
 * Converts a detection prediction into its serializable form, keeping the IIN, the image size,
 * every box and the per-frame pan confidences.
 */
internal fun ObjectDetect.ModelPrediction.toDetectionFrame() = ObjectDetectionResult(
    iin = iin,
    imageWidth = imageSize.width,
    imageHeight = imageSize.height,
    objects = boxes.map {
        // Each box rectangle is stored as its left and top corner plus its width and height, not
        // as right and bottom edges.
        ObjectDetectionBox(
            left = it.rect.left,
            top = it.rect.top,
            width = it.rect.width(),
            height = it.rect.height(),
            confidence = it.confidence,
            label = it.label,
        )
    },
    frameInfo = SavedFrameInfo(
        hasPan = frameDetails.hasPan,
        panConfidence = frameDetails.panSideConfidence,
        noPanConfidence = frameDetails.noPanSideConfidence,
        noCardConfidence = frameDetails.noCardConfidence,
    )
)

/**
 * Converts a screen-detection prediction into its serializable form, with the card, print and
 * screen confidences plus the same frame info as object detection.
 */
internal fun BobAnalyzer.Prediction.toFrameDetection() = ScreenDetectionResult(
    cardConfidence = cardConfidence,
    printConfidence = printConfidence,
    screenConfidence = screenConfidence,
    frameInfo = SavedFrameInfo(
        hasPan = frameDetails.hasPan,
        panConfidence = frameDetails.panSideConfidence,
        noPanConfidence = frameDetails.noPanSideConfidence,
        noCardConfidence = frameDetails.noCardConfidence
    )
)

/**
 * Reorders the location values of each feature map so that values at stride `featureMapSize`
 * are grouped together, keeping the feature maps in their original order.
 */
internal fun rearrangeLocations(
    locations: Array<FloatArray>,
    featureMapSizes: IntArray,
    barrelSize: Int,
    batchSize: Int
): Array<FloatArray> {
    // Each feature map contributes size*size*barrelSize*batchSize values, and the output holds all
    // of them back to back.
    val locationFeatureSize =
        featureMapSizes.map { it * it * barrelSize * batchSize }.sum()
    val decoder = FloatArray(locationFeatureSize)

    // The offset marks where the current feature map's block starts. It is shared by input and
    // output because each block keeps its position.
    var offset = 0

    for (featureMapSize in featureMapSizes) {
        val layerSize = featureMapSize * featureMapSize * barrelSize * batchSize
        val lastColumn = featureMapSize - 1
        var scanIndex = 0
        var column = 0
        // A single pass of the column loop fills the whole layer, so this loop body runs once per
        // feature map.
        while (scanIndex < layerSize) {
            while (column < featureMapSize) {
                var sourceIndex = column
                // With layerSize L and size s, each column copies L/s values, at source indices
                // column, column+s, and so on, which transposes the block. For example, with s=2
                // and L=4, source order 0,1,2,3 becomes 0,2,1,3.
                while (sourceIndex < layerSize - lastColumn + column) {
                    // Only the first row of locations is read, and it must hold at least
                    // locationFeatureSize values.
                    decoder[offset + scanIndex] = locations[0][offset + sourceIndex]
                    scanIndex++
                    sourceIndex += featureMapSize
                }
                column++
            }
            // Moves the offset to the next feature map's block after the current one has been
            // fully written.
            offset += layerSize
        }
    }

    // The result is wrapped back into a single-row array to match the input's shape.
    return arrayOf(decoder)
}
