/*
 * Callbacks for one parsed verify-screen outcome: a scanned card with its validity and reasons, or
 * one of four ways it ended without one.
 */
package com.beldalio.cardverify.ui.local

/**
 * Receives a parsed result of [CardVerifyActivity]; see [CardVerifyActivity.parseVerifyResult].
 */
interface CardVerifyActivityResultHandler {
    fun cardScanned(
        pan: String,
        name: String?,
        expiryMonth: String?,
        expiryYear: String?,
        cardIsValid: Boolean,
        invalidReason: String?,
        invalidDetails: String?
    )

    fun userCanceled()

    fun userMissingCard()

    fun analyzerFailure()

    fun canceledUnknown()
}
