/*
 * Request body for phone registration on app/users, holding the phone number, password and SMS
 * code under these JSON keys.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class RegisterUserPhoneInfo(
    @SerializedName("phone")
    val phoneNumber: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("code")
    val code: String
) : NetworkRegisterUserInfo
