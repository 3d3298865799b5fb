/*
 * Asks whether a firmware type can be upgraded over the air and decodes the reply. pack writes a
 * fixed nine-byte request that ends in the type byte. After the base parser fills content, parse
 * reads the type, state and version bytes in that order.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.parser.BaseParser

class CheckCanOTAParser : BaseParser() {
    override var cmd = 0x41

    var type : GizOTAFirmwareType = GizOTAFirmwareType.Module

    var state: Int = 1

    var version = 0x00

    override fun parse(data: ByteArray): CheckCanOTAParser {
        super.parse(data)
        var offset = 0

        // Only 1 means Module, and any other byte maps to MCU, including the 2 that pack writes.
        type = if (content[offset++].toInt() == 1) {
            GizOTAFirmwareType.Module
        }
        else {
            GizOTAFirmwareType.MCU
        }

        state = content[offset++].toInt()

        version = content[offset++].toInt()

        return this
    }

    fun pack(type: GizOTAFirmwareType): BaseParser {
        // Equals the number of bytes that follow it: flag, cmdHigh, cmd and type.
        val payloadLen = 0x04.toByte()
        val flag = 0x00.toByte()
        val cmdHigh = 0x00.toByte()
        val cmd = cmd.toByte()
        val type = if (type == GizOTAFirmwareType.MCU) { 2 } else { 1 }.toByte()

        packRawData = byteArrayOf(0x00, 0x00, 0x00, 0x03, payloadLen, flag, cmdHigh, cmd, type)

        return this
    }
}
