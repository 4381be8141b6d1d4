/*
 * Stand-in for the payment library's card utilities (com.beldalio.scan.payment.card): IIN, last
 * four, the issuer by IIN ranges. There are no card type data here, so the type is Unknown.
 */
package com.beldalio.scan.payment.card

import android.content.Context

sealed class CardIssuer(val displayName: String) {
    object AmericanExpress : CardIssuer("American Express")
    data class Custom(val name: String) : CardIssuer(name)
    object DinersClub : CardIssuer("Diners Club")
    object Discover : CardIssuer("Discover")
    object JCB : CardIssuer("JCB")
    object MasterCard : CardIssuer("MasterCard")
    object UnionPay : CardIssuer("UnionPay")
    object Unknown : CardIssuer("Unknown")
    object Visa : CardIssuer("Visa")
}

sealed class CardType {
    object Credit : CardType()
    object Debit : CardType()
    object Prepaid : CardType()
    object Unknown : CardType()
}

data class PaymentCardExpiry(val day: String?, val month: String, val year: String)

data class PaymentCard(
    val pan: String?,
    val expiry: PaymentCardExpiry?,
    val issuer: CardIssuer?,
    val cvc: String?,
    val legalName: String?
)

/** IIN prefix ranges (first digits, inclusive) of each issuer. */
private val issuerRanges: List<Triple<IntRange, Int, CardIssuer>> = listOf(
    Triple(34..34, 2, CardIssuer.AmericanExpress),
    Triple(37..37, 2, CardIssuer.AmericanExpress),
    Triple(300..305, 3, CardIssuer.DinersClub),
    Triple(36..36, 2, CardIssuer.DinersClub),
    Triple(38..39, 2, CardIssuer.DinersClub),
    Triple(6011..6011, 4, CardIssuer.Discover),
    Triple(644..649, 3, CardIssuer.Discover),
    Triple(65..65, 2, CardIssuer.Discover),
    Triple(3528..3589, 4, CardIssuer.JCB),
    Triple(2221..2720, 4, CardIssuer.MasterCard),
    Triple(51..55, 2, CardIssuer.MasterCard),
    Triple(62..62, 2, CardIssuer.UnionPay),
    Triple(4..4, 1, CardIssuer.Visa),
)

fun getCardIssuer(cardNumber: String?): CardIssuer {
    val digits = cardNumber?.filter { it.isDigit() } ?: return CardIssuer.Unknown
    return issuerRanges.firstOrNull { (range, length, _) ->
        digits.length >= length && digits.take(length).toInt() in range
    }?.third ?: CardIssuer.Unknown
}

object PaymentCardUtils {
    fun iin(cardNumber: String): String? = cardNumber.takeIf { it.length >= 6 }?.take(6)

    fun lastFour(cardNumber: String): String? = cardNumber.takeIf { it.length >= 4 }?.takeLast(4)

    fun getCardIssuer(cardNumber: String?): CardIssuer = com.beldalio.scan.payment.card.getCardIssuer(cardNumber)

    fun getCardType(context: Context, cardNumber: String?): CardType = CardType.Unknown
}
