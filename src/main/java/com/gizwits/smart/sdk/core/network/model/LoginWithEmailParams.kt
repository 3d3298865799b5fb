package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

// 邮箱验证码登录
data class LoginWithEmailParams(
    @SerializedName("mail")
    val mail: String,
    @SerializedName("code")
    val code: String
)
