/*
 * Holds a LAN device address and port, defaulting to the device service port.
 */
package com.gizwits.smart.sdk.lan

internal data class ConnectionConfig(
    val address: String,
    val port: Int = GizLanBaseDeviceHandler.DEVICE_SERVICE_PORT,
)
