/*
 * Gson-mapped single device entry that serializes its ID under "did".
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkUnbindDeviceInfo(
        @SerializedName("did")
        val deviceId: String
)
