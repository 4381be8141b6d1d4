package com.beldalio.cardverifyui.results

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class serial name and the snake_case keys set the wire format, so renaming Kotlin members
 * leaves it unchanged.
 */
@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.ChallengedPaymentCard")
data class ChallengedPaymentCard(
    /**
     * The bank identification number for the card.
     */
    @SerialName("bin")
    val iin: String?,

    /**
     * The last four digits of the card number.
     */
    @SerialName("last4")
    val lastFour: String?,

    /**
     * The day of the card's expiry date.
     */
    @SerialName("exp_day")
    val expDay: String?,

    /**
     * The month of the card's expiry date.
     */
    @SerialName("exp_month")
    val expMonth: String?,

    /**
     * The year of the card's expiry date.
     */
    @SerialName("exp_year")
    val expYear: String?,

    /**
     * The card's CVC number.
     */
    @SerialName("cvc")
    val cvc: String?,

    /**
     * The name on the card.
     */
    @SerialName("card_name")
    val legalName: String?
)
