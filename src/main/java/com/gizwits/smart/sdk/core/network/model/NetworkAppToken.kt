/*
 * Gson model for an app token with its expiry read from "expired_at".
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkAppToken(
    @SerializedName("token")
    val token: String,
    @SerializedName("expired_at")
    val expiredAt: Int
)
