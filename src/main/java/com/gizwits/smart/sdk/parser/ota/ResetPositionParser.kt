/*
 * Builds a command frame carrying a position: pack joins a fixed header, a one-byte length, a
 * flag, attribute 0x45 and the four-byte position, then stores it in packRawData.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.parser.BaseParser

class ResetPositionParser : BaseParser() {
    override var cmd = 0x45

    fun pack(
        position: Long
    ): BaseParser {
        // Position goes out as 8 hex digits, four bytes; 4096 becomes 00001000.
        val pos = fillString(position.toString(16), 8).hexStringToByteArray()
        val header = byteArrayOf(0x00, 0x00, 0x00, 0x03)
        // 7 counts flags (1) + attrFlag (2) + position (4).
        val payloadLen = byteArrayOf(0x07)
        val flags = byteArrayOf(0x00)
        val attrFlag = byteArrayOf(0x00, cmd.toByte())

        // The fixed length 7 holds only while pos is four bytes, so position must stay at or below
        // 0xFFFFFFFF.
        packRawData = header + payloadLen + flags + attrFlag + pos

        return this
    }
}
