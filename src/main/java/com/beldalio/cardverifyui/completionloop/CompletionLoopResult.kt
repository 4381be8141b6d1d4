/*
 * Holds what the completion loop gathered: both detection lists plus the agreed name and expiry,
 * which stay null when nothing reached agreement.
 */
package com.beldalio.cardverifyui.completionloop

import com.beldalio.cardverifyui.detection.ObjectDetect
import com.beldalio.cardverifyui.detection.BobAnalyzer

data class CompletionLoopResult(
    val objectDetection: List<ObjectDetect.ModelPrediction> = listOf(),
    val bobDetection: List<BobAnalyzer.Prediction> = listOf(),
    val name: String? = null,
    val expiryMonth: String? = null,
    val expiryYear: String? = null
)
