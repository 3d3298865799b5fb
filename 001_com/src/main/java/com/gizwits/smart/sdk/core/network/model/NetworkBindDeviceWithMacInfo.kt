package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

//网络绑定mac地址设备
class NetworkBindDeviceWithMacInfo(
    @SerializedName("mac")
    val mac: String,
    @SerializedName("product_key")
    val productKey: String,
    @SerializedName("remark")
    val remark: String,
    @SerializedName("dev_alias")
    val name: String,
    @SerializedName("set_owner")
    val setOwner: Int)
