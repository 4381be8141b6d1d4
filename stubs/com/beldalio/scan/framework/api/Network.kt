/*
 * Stand-in for the scan framework's API client (com.beldalio.scan.framework.api.Network): a real
 * HTTP POST of the JSON body to Config.baseUrl + path, with the API key that prepareScan kept.
 */
package com.beldalio.scan.framework.api

import android.content.Context
import com.beldalio.scan.framework.Config
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationStrategy

object Network {
    /** Returns the response body; a status outside 2xx throws [IOException]. */
    suspend fun <Request> postData(
        context: Context,
        path: String,
        requestSerializer: SerializationStrategy<Request>,
        data: Request
    ): String = withContext(Dispatchers.IO) {
        val connection = URL(Config.baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            Config.apiKey?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(Config.json.encodeToString(requestSerializer, data).toByteArray()) }
            if (connection.responseCode !in 200..299) {
                throw IOException("POST $path failed: ${connection.responseCode}")
            }
            connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            connection.disconnect()
        }
    }
}
