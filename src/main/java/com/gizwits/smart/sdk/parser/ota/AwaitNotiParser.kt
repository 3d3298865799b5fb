/*
 * Handles command 0x51. pack sends only the fixed four header bytes, and parse reads one state
 * byte from the reply.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.parser.BaseParser

internal class AwaitNotiParser : BaseParser() {
    override var cmd: Int = 0x51

    var state : Int = 0

    override fun parse(data: ByteArray): AwaitNotiParser {
        super.parse(data)

        // The conversion is signed, so byte values above 0x7F become negative.
        state = content[0].toInt()

        return this
    }

    fun pack(): BaseParser {
        packRawData = byteArrayOf(0x00, 0x00, 0x00, 0x03)

        return this
    }
}
