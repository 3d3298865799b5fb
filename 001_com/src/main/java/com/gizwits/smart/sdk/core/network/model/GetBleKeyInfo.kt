package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

//获取BLE密钥
data class GetBleKeyInfo(
    @SerializedName("mac")
    val mac: String
) : NetworkRegisterUserInfo
