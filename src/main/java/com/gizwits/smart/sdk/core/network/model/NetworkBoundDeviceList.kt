/*
 * Holds the bound device profiles that Gson reads from the response's "data" array; the list
 * property is nullable.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkBoundDeviceList constructor(@SerializedName("data") val boundDeviceList : List<NetworkBoundDeviceProfile>? = emptyList<NetworkBoundDeviceProfile>())
