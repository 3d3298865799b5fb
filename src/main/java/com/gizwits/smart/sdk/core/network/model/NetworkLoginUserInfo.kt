/*
 * Holds a username and password pair that Gson serializes under the same key names.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkLoginUserInfo(
    /**
     * 用户名
     */
    @SerializedName("username") val username: String,
    /**
     * 密码
     */
    @SerializedName("password") val password: String
)
