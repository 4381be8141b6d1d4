/*
 * Bundles one scan's identifiers, device, app and card details, result, statistics, millisecond
 * timestamp, hardware checks and model versions into a single kotlinx-serializable record, whose
 * snake_case serial names set the wire keys; nullable fields may be absent.
 */
package com.beldalio.cardverifyui.results

import com.beldalio.scan.framework.api.dto.AppInfo
import com.beldalio.scan.framework.api.dto.ClientDevice
import com.beldalio.scan.framework.api.dto.ScanStatistics
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serial name keeps the wire identity independent of this class's package.
@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.EncryptedPayload")
data class EncryptedPayload(
    @SerialName("instance_id") val instanceId: String,
    @SerialName("scan_id") val scanId: String?,
    val device: ClientDevice?,
    @SerialName("card_challenged") val challengedCard: ChallengedPaymentCard?,
    val app: AppInfo?,
    val scan: ScanResult,
    val stats: ScanStatistics,
    @SerialName("timestamp_ms") val timestampMs: Long,
    @SerialName("hardware_checks") val hardwareChecks: HardwareChecks,
    @SerialName("model_versions") val modelVersions: List<ModelVersion>
) {
    /**
     * An empty companion object lets other code declare extension functions callable on
     * EncryptedPayload itself.
     */
    companion object
}
