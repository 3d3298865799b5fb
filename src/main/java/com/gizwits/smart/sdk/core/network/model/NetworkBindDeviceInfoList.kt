/*
 * Gson wrapper mapping the JSON devices array to bindDeviceInfoList.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkBindDeviceInfoList(
    @SerializedName("devices")
    val bindDeviceInfoList: List<NetworkBindDeviceInfo>
)
