/*
 * Data-point state report whose only field is the encoded data string; checkParameters fails it
 * with GIZ_SDK_JSON_UNFORMAT_FAILED when data is null or empty.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

/**
 * 读写数据端点应答数据模型
 */
class DataPointStateCommand : DeviceStateCommand() {

    /**
     * 数据端点
     */
    @SerializedName("data")
    val data = ""

    override fun checkParameters(): GizParseException? {
        if (data.isNullOrEmpty()) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        return null
    }
}
