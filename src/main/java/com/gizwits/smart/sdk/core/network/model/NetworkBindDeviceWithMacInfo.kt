/*
 * Gson body for binding by MAC. Unlike bindDeviceWithMac's nullable alias and remark, every field
 * here is non-null.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

class NetworkBindDeviceWithMacInfo(
    @SerializedName("mac")
    val mac: String,
    @SerializedName("product_key")
    val productKey: String,
    @SerializedName("remark")
    val remark: String,
    @SerializedName("dev_alias")
    val devAlias: String,
    @SerializedName("set_owner")
    val setOwner: Int
)
