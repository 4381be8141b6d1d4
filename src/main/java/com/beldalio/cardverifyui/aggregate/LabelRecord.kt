package com.beldalio.cardverifyui.aggregate

/**
 * How many boxes of each object detection label a frame holds, in label order. Only the labels
 * that [checkCardPresence] scores have names.
 */
internal data class LabelRecord(
    val firstSixNumber: Int,
    val firstFourNumber: Int,
    val middleFourNumber: Int,
    val lastNumber: Int,
    val embossingNumber: Int,
    val label5: Int,
    val label6: Int,
    val label7: Int,
    val label8: Int,
    val label9: Int,
    val label10: Int,
    val label11: Int,
    val label12: Int,
    val label13: Int
)
