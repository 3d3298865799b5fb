/*
 * Gson model for an Aep user token; JSON fields that are absent keep their empty-string or zero
 * defaults.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkAepUserToken(
    @SerializedName("userToken")
    val token: String = "",
    @SerializedName("uid")
    val userId: String = "",
    @SerializedName("expiredAt")
    val expiredAt: Int = 0
)
