package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * ---------------------------------------------------------------------------------------
 * Public Check Update
 * ---------------------------------------------------------------------------------------
 */
data class NetworkCheckUpdateParams(
    @SerializedName("firmwareType")
    val type: Int,
    @SerializedName("mcuHardVersion")
    val mcuHardVersion: String?,
    @SerializedName("mcuSoftVersion")
    val mcuSoftVersion: String?,
    @SerializedName("modHardVersion")
    val modHardVersion: String?,
    @SerializedName("modSoftVersion")
    val modSoftVersion: String?
)
