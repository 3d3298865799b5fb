/*
 * Request body for username registration on app/users. Unlike the phone variant, it carries no
 * verification code.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class RegisterUserUserNameInfo(
    @SerializedName("username")
    val userName: String,
    @SerializedName("password")
    val password: String
) : NetworkRegisterUserInfo
