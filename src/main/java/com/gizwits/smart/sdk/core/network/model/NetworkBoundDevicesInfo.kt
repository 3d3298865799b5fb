package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * ---------------------------------------------------------------------------------------
 * Public bind devices
 * ---------------------------------------------------------------------------------------
 */
data class NetworkBoundDevicesInfo constructor(
    @SerializedName("failed")
    val failedDeviceIds :List<String>, //失败列表
    @SerializedName("success")
    val successfulDeviceIds : List<String> //成功列表
)
