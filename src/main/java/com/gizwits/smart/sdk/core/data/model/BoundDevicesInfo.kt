/*
 * Splits device ids into failed and successful lists; neither list has a default.
 */
package com.gizwits.smart.sdk.core.data.model

data class BoundDevicesInfo(
    val failedDeviceIds: List<String>, val successfulDeviceIds: List<String>
)
