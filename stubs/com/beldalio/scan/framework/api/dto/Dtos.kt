/*
 * Stand-in for the scan framework's API DTOs (com.beldalio.scan.framework.api.dto): the device,
 * app and statistics parts of a scan payload.
 */
package com.beldalio.scan.framework.api.dto

import com.beldalio.scan.framework.Stats
import com.beldalio.scan.framework.util.AppDetails
import com.beldalio.scan.framework.util.Device
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientDevice(
    val name: String,
    @SerialName("os_version") val osVersion: Int,
    val platform: String,
    val locale: String?
) {
    companion object {
        fun fromDevice(device: Device) = ClientDevice(device.name, device.osVersion, device.platform, device.locale)
    }
}

@Serializable
data class AppInfo(
    @SerialName("app_package_name") val appPackageName: String?,
    @SerialName("application_id") val applicationId: String?,
    @SerialName("sdk_version") val sdkVersion: String
) {
    companion object {
        fun fromAppDetails(appDetails: AppDetails) =
            AppInfo(appDetails.appPackageName, appDetails.applicationId, appDetails.sdkVersion)
    }
}

@Serializable
data class TaskStatistics(
    @SerialName("started_at_ms") val startedAtMs: Long,
    @SerialName("duration_ms") val durationMs: Long,
    val result: String?
)

@Serializable
data class ScanStatistics(val tasks: Map<String, List<TaskStatistics>>) {
    companion object {
        fun fromStats() = ScanStatistics(
            Stats.getTasks().mapValues { (_, list) -> list.map { TaskStatistics(it.startedAtMs, it.durationMs, it.result) } }
        )
    }
}
