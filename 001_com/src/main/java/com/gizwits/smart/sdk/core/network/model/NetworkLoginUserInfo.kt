/*
 * Carries a username and password, which Gson writes under these exact JSON keys.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal data class NetworkLoginUserInfo(
    @SerializedName("username")
    val username: String,

    @SerializedName("password")
    val password: String
)
