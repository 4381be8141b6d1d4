/*
 * Parses an embedded X.509-encoded RSA public key when the file's properties initialize. It then
 * encrypts data by chunking it, RSA-encrypting each chunk with PKCS#1 v1.5 padding, and
 * concatenating the resulting blocks.
 */
package com.beldalio.cardverifyui.crypto

import android.util.Base64

import com.beldalio.scan.framework.Config
import com.beldalio.scan.framework.time.Timer
import com.beldalio.scan.framework.util.chunk

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

private val publicKeyData = Base64.decode(
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwwt" +
        "EogX85DjYPta7E2IvFbsAxD7DvTV6qDOhG+zpes1w8T5clIIQ" +
        "+oNB7KlekJ8CZNpYQzgNfCAbPPcotZ9F7tvacY9zvtZ/JNkvd" +
        "Ofo4up63vWsMDXfOpxL53g9uZSQaSKqE2WhueCVnBXODUQfKY" +
        "q6wM+zIczc8nyUvbt7Ya+xTCMjkOHpybVqsZZj6dBz6hWrpkI" +
        "kn/NBm/OIrDTLkCMuGMcrn1KkvnRkNVtOm08Z3t8EMT5+3GsY" +
        "Dw7wpcFwWBJ8vYx1B4xkfVTaDwX4RaTIRoCHd+QF0kGF7Yt8K" +
        "Pni3wm+oeTvtFYVdmwRTPrv4R2rdVaHRurp/zEdsHDP8wIDAQAB",
    Base64.DEFAULT
)

/**
 * An unparsable key makes this initializer throw on first use of the file.
 */
private val publicKey = KeyFactory.getInstance("RSA").generatePublic(
    X509EncodedKeySpec(
        publicKeyData
    )
) as RSAPublicKey

private val timer = Timer.newInstance(Config.logTag, "encryption")

/**
 * Encrypts the cleartext with the public key, one RSA block per chunk.
 */
fun encrypt(cleartext: ByteArray): ByteArray {
    // Eleven bytes per block are taken by PKCS#1 v1.5 padding, so each chunk is limited to the
    // block size minus that overhead.
    val chunkSize = (publicKey.modulus.bitCount() / 8) - 11
    val byteArrayOutputStream = ByteArrayOutputStream()
    cleartext.chunk(chunkSize).forEach {
        // Each chunk gets its own initialized cipher, and each doFinal yields one ciphertext
        // block, written in chunk order.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        byteArrayOutputStream.write(cipher.doFinal(it))
    }
    return byteArrayOutputStream.toByteArray()
}
