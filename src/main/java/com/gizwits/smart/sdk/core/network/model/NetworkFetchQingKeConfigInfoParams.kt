/*
 * Gson maps the visitor id, product id and MAC to snake_case keys; product_id and mac match the
 * keys in NetworkFetchQingKeConfigInfo.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkFetchQingKeConfigInfoParams(
    /**
     * 访客唯一标识
     */
    @SerializedName("visitor_id") val visitorId: String,
    /**
     * 产品标识码
     */
    @SerializedName("product_id") val productId: String,
    /**
     * 设备mac地址
     */
    @SerializedName("mac") val mac: String
)
