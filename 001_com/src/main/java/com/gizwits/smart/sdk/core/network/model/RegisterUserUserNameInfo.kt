/*
 * Request body that Gson serializes into the "username" and "password" fields for account
 * registration.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal data class RegisterUserUserNameInfo(
    @SerializedName("username") val userName: String,
    @SerializedName("password") val password: String
) : NetworkRegisterUserInfo
