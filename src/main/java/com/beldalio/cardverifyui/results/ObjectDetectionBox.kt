/*
 * Holds one detection as a box, with left and top serialized as x_min and y_min plus width and
 * height, along with a confidence score and an integer label.
 */
package com.beldalio.cardverifyui.results

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.ObjectDetectionBox")
data class ObjectDetectionBox(
    @SerialName("x_min") val left: Float,
    @SerialName("y_min") val top: Float,
    @SerialName("width") val width: Float,
    @SerialName("height") val height: Float,
    @SerialName("confidence") val confidence: Float,
    @SerialName("label") val label: Int,
)
