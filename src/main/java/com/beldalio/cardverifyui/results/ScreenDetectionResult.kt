/*
 * Records one frame's card, print and screen confidences, plus optional saved frame details, under
 * two-letter keys.
 */
package com.beldalio.cardverifyui.results

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every key, even fi, though fi may be null.
 */
@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.ScreenDetectionResult")
data class ScreenDetectionResult(
    @SerialName("bc")
    val cardConfidence: Float,

    @SerialName("pc")
    val printConfidence: Float,

    @SerialName("sc")
    val screenConfidence: Float,

    @SerialName("fi")
    val frameInfo: SavedFrameInfo?,
)
