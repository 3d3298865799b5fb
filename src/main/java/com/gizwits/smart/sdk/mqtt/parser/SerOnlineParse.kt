/*
 * Decodes a connection-state reply from content, reading in order a length-prefixed ASCII mac, a
 * length-prefixed ASCII passcode, then one online flag byte.
 */
package com.gizwits.smart.sdk.mqtt.parser

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstant
import com.gizwits.smart.sdk.parser.BaseParser
import com.gizwits.smart.sdk.parser.DecodeType

class SerOnlineParse : BaseParser() {
    override var cmd: Int = DeviceCommandConstant.CONNECTION_STATE.commandCode

    override fun parse(data: ByteArray): SerOnlineParse {
        super.parse(data)
        var tmpIndex = 0
        // Each read returns the decoded text and the index just past it, and that index starts the
        // next read.
        parseLenStringFormat(tmpIndex, DecodeType.ASCII).let {
            mac = it.first
            tmpIndex = it.second
        }
        parseLenStringFormat(tmpIndex, DecodeType.ASCII).let {
            passcode = it.first
            tmpIndex = it.second
        }
        isOnline = content[tmpIndex] == 1.toByte()
        return this
    }

    var mac = ""
    var passcode = ""
    var isOnline = true
}
