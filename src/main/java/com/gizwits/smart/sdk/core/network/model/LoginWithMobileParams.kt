package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

// 手机验证码登录
data class LoginWithMobileParams(
    @SerializedName("mobile")
    val mobile: String,
    @SerializedName("code")
    val code: String
)
