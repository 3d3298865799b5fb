/*
 * Sends a Wi-Fi credentials packet over BLE and waits for the device's configure-network response,
 * returning either the write error or the response result.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkResponseCommand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.sendWiFiCredentialsAndAwait(
    handler: GizBleDeviceHandler,
    packet: ByteArray,
): Result<ConfigureNetworkResponseCommand> {
    // UNDISPATCHED runs the receiver up to its first suspension before writeData sends the packet.
    val response = async(start = CoroutineStart.UNDISPATCHED) {
        receiveWiFiCredentialsResponse(handler)
    }
    val writeError = handler.writeData(packet)
    if (writeError != null) {
        // On a write failure, the pending receive is cancelled so it does not keep waiting.
        response.cancel()
        return Result.failure(writeError)
    }
    return response.await()
}
