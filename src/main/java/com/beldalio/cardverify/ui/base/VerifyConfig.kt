package com.beldalio.cardverify.ui.base

/**
 * Settings of the verify flows: the main loop's thresholds and the completion loop's agreement
 * minimums.
 */
object VerifyConfig {
    /**
     * When false, the completion loops report at once without running the verify models.
     */
    const val RUN_VERIFY_PIPELINE = true

    /**
     * How many frames must agree on an expiry or a name before it is reported.
     */
    const val MINIMUM_EXPIRY_AGREEMENT = 2
    const val MINIMUM_NAME_AGREEMENT = 2

    /**
     * How many frames must read the same matching card number for the long found state, and for
     * the number to be final.
     */
    const val PAN_AGREEMENT_FOUND_LONG = 3
    const val DESIRED_PAN_AGREEMENT = 5

    /**
     * The most frames that the main loop saves for the completion loop.
     */
    const val MAX_SAVED_FRAMES = 6
}
