/*
 * Receives device registration fields from JSON through Gson; all four are nullable, so
 * asDeviceRegistrationInfo turns missing ones into empty strings.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkDeviceRegistrationInfoProfile(
    @SerializedName("productKey") val productKey: String? = null,
    @SerializedName("did") val did: String? = null,
    @SerializedName("mac") val mac: String? = null,
    @SerializedName("randomCode") val randomCode: String? = null
)
