/*
 * Describes one device as Gson reads it from JSON, mapping snake_case keys such as did and
 * is_online onto clearer property names.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key yields an empty string, false or 0 rather than
 * null.
 */
data class NetworkDeviceProfile(
    @SerializedName("product_name") val productName: String = "",
    @SerializedName("product_key") val productKey: String = "",
    @SerializedName("mac") val mac: String = "",
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("did") val deviceId: String = "",
    @SerializedName("host") val serviceHost: String = "",
    @SerializedName("port") val servicePort: Int = 0,
    @SerializedName("passcode") val devicePasscode: String = ""
)
