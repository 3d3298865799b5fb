/*
 * Holds the login reply: the token, the user id and the expiry in epoch seconds, under their JSON
 * keys.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkUserToken(
    @SerializedName("token")
    val token: String = "",
    @SerializedName("uid")
    val userId: String = "",
    @SerializedName("expire_at")
    val expiredAt: Int = 0
)
