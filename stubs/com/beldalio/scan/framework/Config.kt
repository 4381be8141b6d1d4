/*
 * Stand-in for the scan framework's configuration (com.beldalio.scan.framework.Config).
 * The API base URL is a setting: the system property "beldalio.api.baseUrl" or this field.
 */
package com.beldalio.scan.framework

import kotlinx.serialization.json.Json

object Config {
    @JvmStatic
    var logTag: String = "CardVerify"

    @JvmStatic
    var uploadStats: Boolean = true

    /** The API key that prepareScan keeps for the uploads. */
    @JvmStatic
    var apiKey: String? = null

    @JvmStatic
    var baseUrl: String = System.getProperty("beldalio.api.baseUrl") ?: "http://localhost:8080"

    @JvmStatic
    var json: Json = Json { encodeDefaults = true }
}
