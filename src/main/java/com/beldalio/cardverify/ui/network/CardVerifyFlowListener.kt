package com.beldalio.cardverify.ui.network

import com.beldalio.cardverify.ui.base.SavedFrame

/**
 * Hears the completion loop of the network and zero-fraud flows: each processed frame, then the
 * agreed name and expiry with the encrypted payload and its version.
 */
interface CardVerifyFlowListener {
    suspend fun onCompletionLoopFrameProcessed(frame: SavedFrame)

    suspend fun onCompletionLoopDone(
        name: String?,
        expiryMonth: String?,
        expiryYear: String?,
        payload: String,
        payloadVersion: Int
    )
}
