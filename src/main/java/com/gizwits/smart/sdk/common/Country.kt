/*
 * Holds one country entry read from JSON by Gson: name, phone code, country code and server
 * address.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("countryName") // 国家名字
    val countryName: String,
    @SerializedName("phoneCode") // 手机区号
    val phoneCode: String,
    @SerializedName("countryCode") // 国家代码
    val countryCode: String,
    @SerializedName("server") // 服务器地址
    val server: String
)
