/*
 * Wraps the device version response, whose payload sits under data.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * data is declared non-nullable.
 */
data class NetworkDeviceVersionInfo(
    @SerializedName("data")
    val data: NetworkDeviceVersionInfoRes
)
