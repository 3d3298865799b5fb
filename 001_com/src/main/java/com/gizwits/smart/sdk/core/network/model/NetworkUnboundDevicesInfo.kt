/*
 * Holds the device IDs that an unbind response listed under "failed" and under "success".
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkUnboundDevicesInfo(
    @SerializedName("failed") val failedDeviceIds: List<String>,
    @SerializedName("success") val successfulDeviceIds: List<String>
)
