/*
 * Gson-mapped response holding bound devices under "devices", defaulting to an empty list.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkBoundDeviceList(
    @SerializedName("devices")
    val boundDeviceList: List<NetworkBoundDeviceProfile> = listOf()
)
