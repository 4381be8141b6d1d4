package com.beldalio.cardverifyui.results

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serial name keeps the wire identity independent of this class's package.
@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.HardwareChecks")
data class HardwareChecks(
    @SerialName("safety_net") val safetyNet: String?
)
