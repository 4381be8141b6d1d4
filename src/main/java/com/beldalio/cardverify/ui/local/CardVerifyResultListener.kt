package com.beldalio.cardverify.ui.local

import com.beldalio.cardverify.ui.base.SavedFrame
import com.beldalio.cardverify.ui.local.result.InvalidReason
import com.beldalio.scan.ui.ScanResultListener

/**
 * Hears a verify scan: the main loop's card number and frames, then the verification.
 */
interface CardVerifyResultListener : ScanResultListener {
    fun cardScanned(pan: String?, frames: Collection<SavedFrame>, isNetworkAvailable: Boolean)

    fun cardVerificationComplete(
        scanResult: CardVerifyActivityResult,
        cardIsValid: Boolean,
        cardInvalidReason: InvalidReason?,
        cardInvalidDetails: String?
    )
}
