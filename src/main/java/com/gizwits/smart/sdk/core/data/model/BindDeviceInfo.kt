/*
 * Gson model of a bound device; snake_case JSON keys map to fields, online state kept as string.
 */
package com.gizwits.smart.sdk.core.data.model

import com.google.gson.annotations.SerializedName

data class BindDeviceInfo(
    @SerializedName("mac")
    val mac: String,
    @SerializedName("product_key")
    val productKey: String,
    @SerializedName("did")
    val did: String,
    @SerializedName("is_online")
    val isOnline: String
)
