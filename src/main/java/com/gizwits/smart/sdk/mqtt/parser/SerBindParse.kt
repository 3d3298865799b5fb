/*
 * Decodes a bind reply from content: one flag byte, then a length-prefixed ASCII device id.
 */
package com.gizwits.smart.sdk.mqtt.parser

import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.DecodeType

class SerBindParse : BaseParser() {
    override fun parse(data: ByteArray): SerBindParse {
        super.parse(data)
        var tmpIndex = 0
        // Only the byte value 1 counts as bound; any other byte gives false.
        isBind = content[tmpIndex] == 1.toByte()
        tmpIndex += 1
        parseLenStringFormat(tmpIndex, DecodeType.ASCII).let {
            did = it.first
            tmpIndex = it.second
        }
        return this
    }

    var isBind = true

    var did = ""
}
