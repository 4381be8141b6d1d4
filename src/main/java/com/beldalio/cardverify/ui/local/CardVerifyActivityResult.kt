package com.beldalio.cardverify.ui.local

/**
 * The card that a verify scan read.
 */
data class CardVerifyActivityResult(
    val pan: String?,
    val expiryDay: String?,
    val expiryMonth: String?,
    val expiryYear: String?,
    val cardIssuer: String?,
    val cvc: String?,
    val legalName: String?
)
