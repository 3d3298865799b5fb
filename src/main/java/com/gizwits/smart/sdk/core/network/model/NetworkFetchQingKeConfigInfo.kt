/*
 * Describes a configuration record decoded by Gson: an activation URL, bind code, device MAC,
 * product id, a random value with its key, and a user token. Status is the only nullable field, so
 * a missing status decodes as null.
 */
package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

data class NetworkFetchQingKeConfigInfo(
    /**
     * 激活地址
     */
    @SerializedName("activation_url") val activationUrl: String,
    /**
     * 绑定码
     */
    @SerializedName("bind_code") val bindCode: String,
    /**
     * 设备mac地址
     */
    @SerializedName("mac") val mac: String,
    /**
     * 产品标识码
     */
    @SerializedName("product_id") val productId: String,
    /**
     * 状态
     */
    @SerializedName("status") val status: Int?,
    /**
     * 随机数
     */
    @SerializedName("random") val random: String,
    /**
     * 随机密钥
     */
    @SerializedName("random_key") val randomKey: String,
    /**
     * 用户token
     */
    @SerializedName("user_token") val userToken: String
)
