/*
 * Holds a token, a user ID and an expiry; absent JSON keys keep the "" or 0 defaults.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkUserToken(
    @SerializedName("token") val token: String = "",
    @SerializedName("uid") val userId: String = "",
    @SerializedName("expire_at") val expiredAt: Int = 0
)
