/*
 * Gson fills this device profile from JSON by the SerializedName keys, so host and port map to
 * serviceHost and servicePort. Every parameter has a default, so an absent key leaves an empty
 * string, false or zero.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * As a data class, its equality, hashCode and copy cover all eight fields.
 */
data class NetworkDeviceProfile(
    @SerializedName("product_name")
    val productName:        String = "",

    @SerializedName("product_key")
    val productKey:         String = "",

    @SerializedName("mac")
    val mac:                String = "",

    @SerializedName("is_online")
    val isOnline:           Boolean = false,

    @SerializedName("did")
    val deviceId:           String = "",

    @SerializedName("host")
    val serviceHost:        String = "",

    @SerializedName("port")
    val servicePort:        Int = 0,

    @SerializedName("passcode")
    val devicePasscode:     String = ""
)
