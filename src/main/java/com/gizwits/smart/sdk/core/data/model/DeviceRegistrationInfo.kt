/*
 * Immutable value that keeps a device's product key, MAC, device ID and random code together.
 */
package com.gizwits.smart.sdk.core.data.model

data class DeviceRegistrationInfo(
    val productKey: String,
    val mac: String,
    val deviceId: String,
    val randomCode: String,
)
