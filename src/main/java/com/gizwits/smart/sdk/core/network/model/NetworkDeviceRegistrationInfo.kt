/*
 * Holds registration profiles keyed by string under data, with an empty map by default.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkDeviceRegistrationInfo(
    @SerializedName("data")
    val data: Map<String, NetworkDeviceRegistrationInfoProfile> = mapOf()
)
