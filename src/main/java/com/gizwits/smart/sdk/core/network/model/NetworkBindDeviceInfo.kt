/*
 * Gson pair of device id, from JSON did, and its passcode.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkBindDeviceInfo(
    @SerializedName("did")
    val deviceId: String,
    @SerializedName("passcode")
    val passcode: String
)
