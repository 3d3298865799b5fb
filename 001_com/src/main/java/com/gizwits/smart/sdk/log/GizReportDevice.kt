package com.gizwits.smart.sdk.log

import org.json.JSONObject

/**
 * 日志上报设备信息
 * @property mac 设备MAC
 * @property productKey 设备所属产品的productKey
 */
data class GizReportDevice(
    val mac: String?,
    val productKey: String?
) {
    /**
     * 将设备信息转换为 Map 格式。
     * @return 表示设备设备信息的 Map。
     */
    fun toDict(): Map<String, Any> {
        // Nulls become empty strings, so both keys are always present.
        return mapOf(
            "mac" to (mac ?: ""),
            "productKey" to (productKey ?: "")
        )
    }

    /**
     * 将设备信息转换为 JSON 字符串。
     * @return 表示设备设备信息的字符串。
     */
    override fun toString(): String {
        // Returns JSON instead of the data class's default text.
        return JSONObject(toDict()).toString()

    }
}
