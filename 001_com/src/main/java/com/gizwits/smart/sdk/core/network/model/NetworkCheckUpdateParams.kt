/*
 * Gson writes these fields under snake_case keys, and https is the string "1" unless the caller
 * passes another value.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkCheckUpdateParams(
    @SerializedName("type") val type: String,
    @SerializedName("hard_version") val hardVersion: String,
    @SerializedName("soft_version") val softVersion: String,
    @SerializedName("https") val https: String = "1",
)
