/*
 * Gson fills this holder from JSON, matching each key by its SerializedName; every field defaults
 * to an empty string.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkDeviceRegistrationInfo(
    @SerializedName("product_key")
    val productKey:         String = "",

    @SerializedName("mac")
    val mac:                String = "",

    @SerializedName("did")
    val deviceId:           String = "",

    @SerializedName("random_code")
    val randomCode:         String = ""
)
