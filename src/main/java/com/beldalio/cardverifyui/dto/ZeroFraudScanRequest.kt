/*
 * Describes the scan upload body for kotlinx.serialization, mapping each property to a snake_case
 * key and giving the class its own serial name.
 */
package com.beldalio.cardverifyui.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.beldalio.cardverify.ui.zerofraud.api.dto.ZeroFraudScanRequest")
internal data class ZeroFraudScanRequest(
    @SerialName("user_id") val userId: String,
    @SerialName("encrypted_payload") val encryptedPayload: String,
    @SerialName("payload_version") val payloadVersion: Int
)
