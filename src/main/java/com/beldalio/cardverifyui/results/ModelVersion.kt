/*
 * Records a model's name, version string, integer framework version and whether it loaded,
 * serialized with snake_case keys for the last two fields.
 */
package com.beldalio.cardverifyui.results

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.beldalio.scan.payment.verify.crypto.domain.ModelVersion")
data class ModelVersion(
    val name: String,
    val version: String,
    @SerialName("framework_version") val frameworkVersion: Int,
    @SerialName("loaded_successfully") val loadedSuccessfully: Boolean,
) {
    /**
     * Empty, but it lets other code declare extension functions on ModelVersion.Companion.
     */
    companion object
}
