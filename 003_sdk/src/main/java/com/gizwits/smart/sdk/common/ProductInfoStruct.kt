/*
 * Holds a product key and secret for Gson and derives a short key as the CRC32 checksum of the
 * key.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName
import java.util.zip.CRC32

/**
 * 产品信息结构体
 */
data class ProductInfoStruct(
    @SerializedName("productKey")
    var productKey: String,
    
    @SerializedName("productSecret")
    var productSecret: String
) {
    /**
     * 获取产品短 Key（CRC32 校验和）
     */
    fun getShotProductKey(): String {
        val bytes = productKey.toByteArray()
        val crc = CRC32()
        crc.update(bytes)
        val crc32Value = crc.value
        // The "%08x" format zero-pads the 32-bit checksum to eight lowercase hex digits, so 0x1a2b
        // becomes 00001a2b.
        return String.format("%08x", crc32Value)
    }
}
