package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * 发送手机验证码的参数
 * [mobile] 手机号
 * [type] 验证码类型
 * [lang] 语言
 */
data class NetworkRequestPhoneVerificationCode(
    @SerializedName("mobile") val mobile: String,
    @SerializedName("type") val type: Int,
    @SerializedName("lang") val lang: String?
) : NetworkRequestVerificationCode
