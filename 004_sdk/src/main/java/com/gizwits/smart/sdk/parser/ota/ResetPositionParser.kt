/*
 * Asks the device to continue a transfer from a given byte position. The class only packs and
 * leaves parsing to the base parser.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.parser.BaseParser

internal class ResetPositionParser : BaseParser() {
    override var cmd = 0x45

    fun pack(position : Long): BaseParser {
        val payloadLen = 0x07.toByte()
        val flag = 0x00.toByte()
        val cmdHigh = 0x00.toByte()
        val cmd = cmd.toByte()
        // A position of 0x1000 gives "1000", which fillString pads to eight characters before
        // conversion.
        val pos = hexStringToByteArray(position.toString(16).fillString(8))

        packRawData = byteArrayOf(0x00, 0x00, 0x00, 0x03, payloadLen, flag, cmdHigh, cmd) + pos

        return this
    }
}
