/*
 * Wraps one non-null string that Gson reads from or writes to the "data" key.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkRegisterDeviceInfo(
    @SerializedName("data")
    val data: String
)
