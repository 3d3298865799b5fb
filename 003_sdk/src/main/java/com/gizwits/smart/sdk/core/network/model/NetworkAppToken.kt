/*
 * Gson token model, where expiredAt counts seconds, as asAppToken shows.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkAppToken(
    @SerializedName("token")
    val token: String,
    @SerializedName("expired_at")
    val expiredAt: Int
)
