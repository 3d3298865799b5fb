package com.gizwits.smart.sdk.core.network.model

import com.google.gson.annotations.SerializedName

/**
 * Base Network Response Model.
 *
 * HINT: 使用 data 修饰符, 自动增加 hashCode、copy 等内置方法
 *
 */
data class NetworkResponse(
    @SerializedName("error_code")
    val errorCode: Int = 0,
    @SerializedName("error_message")
    val errorMessage: String = ""
)
