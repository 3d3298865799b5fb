/*
 * Carries a product's key, secret and optional type id for Gson, and derives a short key by
 * hashing the product key with CRC32.
 */
package com.gizwits.smart.sdk.common

import com.google.gson.annotations.SerializedName
import java.util.zip.CRC32
import kotlin.jvm.JvmOverloads

/**
 * JvmOverloads gives Java callers a two-argument constructor that leaves cmbDeviceTypeId null.
 */
data class ProductInfoStruct @JvmOverloads constructor(
    @SerializedName("productKey")
    var productKey: String,
    @SerializedName("productSecret")
    var productSecret: String,
    @SerializedName("cmbDeviceTypeId")
    var cmbDeviceTypeId: String? = null
) {

    // CRC32 of the product key as 8 hex digits
    val shotProductKey: String
        get() {
            // Kotlin's toByteArray encodes as UTF-8, so the hash depends on that encoding.
            return productKey.toByteArray().run {
                val crc = CRC32()
                crc.update(this)
                // CRC32.value is an unsigned 32-bit number held in a Long, so toString(16) gives
                // lowercase hex with no sign. padStart restores leading zeros, e.g. 0x1a2b becomes
                // "00001a2b".
                crc.value.toString(16).padStart(8, '0')
            }
        }
}
