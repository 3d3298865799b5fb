/*
 * Splits device IDs into failed and successful lists, compared by value as data.
 */
package com.gizwits.smart.sdk.core.data.model

data class UnboundDevicesInfo(
    val failedDeviceIds: List<String>,
    val successfulDeviceIds: List<String>,
)
