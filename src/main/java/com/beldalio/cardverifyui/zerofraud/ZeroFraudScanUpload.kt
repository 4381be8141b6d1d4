/*
 * Sends one encrypted scan payload with its user id and payload version to the server. The
 * constructor only holds the values; upload builds the request from them and posts it.
 */
package com.beldalio.cardverifyui.zerofraud

import android.content.Context
import com.beldalio.cardverifyui.dto.ZeroFraudScanRequest
import com.beldalio.scan.framework.api.Network

class ZeroFraudScanUpload(
    private val context: Context,
    private val userId: String,
    private val encryptedPayload: String,
    private val payloadVersion: Int
) {

    /**
     * Post the encrypted scan payload to the scan insight endpoint.
     */
    suspend fun upload() {
        // The application context is used so the request is not tied to the lifetime of the
        // context passed in.
        Network.postData(
            context = context.applicationContext,
            path = "/insight/v1/scan",
            requestSerializer = ZeroFraudScanRequest.serializer(),
            data = ZeroFraudScanRequest(
                userId = userId,
                encryptedPayload = encryptedPayload,
                payloadVersion = payloadVersion
            )
        )
    }
}
