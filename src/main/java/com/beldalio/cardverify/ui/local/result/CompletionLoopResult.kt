package com.beldalio.cardverify.ui.local.result

import com.beldalio.cardverifyui.detection.BobAnalyzer
import com.beldalio.cardverifyui.detection.ObjectDetect

/**
 * The outcome of the local completion loop. The defaults describe a loop that verified nothing.
 */
data class CompletionLoopResult(
    val isCardValid: Boolean = false,
    val invalidReason: InvalidReason? = null,
    val objectDetectPrediction: List<ObjectDetect.ModelPrediction> = emptyList(),
    val bobPrediction: List<BobAnalyzer.Prediction> = emptyList(),
    val expiryMonth: String? = null,
    val expiryYear: String? = null,
    val cardholderName: String? = null
)
