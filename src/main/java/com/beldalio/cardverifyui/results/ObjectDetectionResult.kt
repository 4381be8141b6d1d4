/*
 * Carries one object-detection result as a serializable record holding the issuer number, the
 * image size, the detected boxes and the frame info.
 */
package com.beldalio.cardverifyui.results

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level SerialName fixes the encoded type name apart from the Kotlin class name.
 */
@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.ObjectDetectionResult")
data class ObjectDetectionResult(
    @SerialName("bin") val iin: String?,
    @SerialName("image_width") val imageWidth: Int?,
    @SerialName("image_height") val imageHeight: Int?,
    val objects: List<ObjectDetectionBox>,
    @SerialName("fi") val frameInfo: SavedFrameInfo?,
)
