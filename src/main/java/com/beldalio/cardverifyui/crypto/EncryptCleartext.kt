/*
 * Wraps cleartext as a function that returns its encryption, or null if encryption throws.
 */
package com.beldalio.cardverifyui.crypto

import android.util.Log

import com.beldalio.scan.framework.Config

internal class EncryptCleartext(
    private val cleartext: ByteArray
) : () -> ByteArray? {

    override fun invoke(): ByteArray? =
        runCatching {
            encrypt(
                cleartext
            )
        }
        .onFailure {
            // The fixed message keeps the cleartext out of the log.
            Log.e(Config.logTag, "Unable to encrypt cleartext")
        }
        .getOrNull()
}
