/*
 * Closes the service and UDP sockets and clears the send channel and both status flags.
 */
package com.gizwits.smart.sdk.lan

internal suspend fun GizLanBaseDeviceHandler.releaseConnection() {
    sendChannel = null
    serviceSocket?.close()
    udpSocket?.close()
    udpSocket = null
    isModuleLoginStream.value = false
    isServiceAvailableStream.value = false
}
