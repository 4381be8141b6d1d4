package com.beldalio.cardverify.ui.base

import com.beldalio.scan.payment.FrameDetails
import com.beldalio.scan.payment.ml.SSDOcr

/**
 * A frame that the main loop kept for the completion loop, with the number it read on it.
 */
data class SavedFrame(
    val pan: String?,
    val frame: SSDOcr.Input,
    val details: FrameDetails
)
