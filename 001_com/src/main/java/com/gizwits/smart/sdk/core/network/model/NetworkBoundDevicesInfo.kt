/*
 * Holds two id lists that Gson reads from the JSON keys failed and success.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkBoundDevicesInfo(
    @SerializedName("failed") val failedDeviceIds: List<String>,
    @SerializedName("success") val successfulDeviceIds: List<String>,
)
