/*
 * Parses a device reset message through the base parser and packs the reply.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.parser.BaseParser

/**
 * Desc: 设备重置
 */
class BleSetResetParser : BaseParser() {

    override fun parse(data: ByteArray): BleSetResetParser {
        super.parse(data)
        return this
    }

    /**
     * Returns nine bytes: a fixed eight-byte prefix, then 0 when result is true and 1 when false.
     */
    fun pack(result: Boolean): ByteArray {
        return byteArrayOf(
            0x00, 0x00, 0x00, 0x03,
            0x04, 0x00, 0x00, 0x63,
            (if (result) 0 else 1).toByte()
        )
    }
}
