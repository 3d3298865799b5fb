/*
 * Wraps device entries so that Gson serializes them as a "devices" array.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkUnbindDeviceInfoList(
        @SerializedName("devices")
        val unbindDeviceInfoList: List<NetworkUnbindDeviceInfo>
)
