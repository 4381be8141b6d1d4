/*
 * Carries the fields read from a card as a serializable record; every field is nullable, so a
 * value that was not read stays null.
 */
package com.beldalio.cardverifyui.results

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded keys differ from property names: for example, iin is written as bin and legalName as
 * card_name.
 */
@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.OcrResult")
data class OcrResult(
    @SerialName("bin") val iin: String?,
    @SerialName("last4") val lastFour: String?,
    @SerialName("exp_day") val expiryDay: String?,
    @SerialName("exp_month") val expiryMonth: String?,
    @SerialName("exp_year") val expiryYear: String?,
    val cvc: String?,
    @SerialName("card_name") val legalName: String?,
)
