/*
 * Gson response model for the BLE key in JSON field secret_key.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class BleKeyRes(
    @SerializedName("secret_key")
    val secretKey: String,
)
