/*
 * Holds one device's registration record as parsed from JSON.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * All four fields default to empty strings, so keys absent from the JSON read as "".
 */
class NetworkDeviceRegistrationInfoProfile(
    @SerializedName("productKey")
    val productKey: String = "",
    @SerializedName("did")
    val did: String = "",
    @SerializedName("mac")
    val mac: String = "",
    @SerializedName("randomCode")
    val randomCode: String = "",
)
