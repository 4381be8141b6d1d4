/*
 * Holds one saved frame's OCR flag and three confidence scores, serialized under short keys.
 */
package com.beldalio.cardverifyui.results

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level SerialName fixes the serial name, so moving this package does not change it.
 */
@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.SavedFrameInfo")
data class SavedFrameInfo(
    @SerialName("ocr")
    val hasPan: Boolean,

    @SerialName("uxPan")
    val panConfidence: Float,

    @SerialName("uxNoPan")
    val noPanConfidence: Float,

    @SerialName("uxNoCard")
    val noCardConfidence: Float,
)
