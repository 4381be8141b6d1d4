/*
 * Bundles an optional OCR result with optional per-frame object and screen detection lists,
 * serialized under short keys.
 */
package com.beldalio.cardverifyui.results

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.ScanResult")
data class ScanResult(
    @SerialName("ocr_result")
    val ocr: OcrResult?,

    @SerialName("obj_frames")
    val objectDetection: List<ObjectDetectionResult>?,

    @SerialName("scr_frames")
    val screenDetection: List<ScreenDetectionResult>?,
) {
    /**
     * An empty companion lets extension functions be declared on ScanResult.Companion.
     */
    companion object
}
