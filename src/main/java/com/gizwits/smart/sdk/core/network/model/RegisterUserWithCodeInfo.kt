/*
 * Gson request body for code-verified registration, carrying the account, password and
 * verification code fields.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

internal data class RegisterUserWithCodeInfo(
    @SerializedName("account") val account: String,
    @SerializedName("password") val password: String,
    @SerializedName("code") val code: String,
) : NetworkRegisterUserInfo
