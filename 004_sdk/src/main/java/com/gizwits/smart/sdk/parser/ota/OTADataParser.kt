/*
 * Sends one numbered chunk of firmware and reads the device's acknowledgement. pack puts the flag,
 * command, package number, data length, CRC and data behind the fixed header and a length from
 * getVariableLength. parse returns the echoed package number and a status.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.parser.BaseParser

internal class OTADataParser : BaseParser() {
    override var cmd = 0x47

    var packageNum : Int = 0

    var state = State.OTHER

    override fun parse(data: ByteArray): OTADataParser {
        super.parse(data)

        var offset = 0

        // The first two content bytes hold the package number, and content shorter than three
        // bytes makes this read or the next one throw.
        packageNum = bytesToInt(content.subList(offset, offset + 2))
        offset += 2

        state = State.values().firstOrNull {
            it.value == content[offset]
        } ?: State.OTHER
        return this
    }

    fun pack(data: ByteArray, packageNum: Int): BaseParser {
        val head = byteArrayOf(0x00, 0x00, 0x00, 0x03)

        val flag = 0x00.toByte()

        val cmd = byteArrayOf(0x00, cmd.toByte())

        // For packageNum 10, toString(16) gives "a", which fillString(4) pads before conversion.
        val num = hexStringToByteArray(packageNum.toString(16).fillString(4))

        val dataLen = hexStringToByteArray(data.size.toString(16).fillString(4))

        // The checksum covers only the data bytes, not the fields before them.
        val crc16 = crc16modbus(data)

        val content = byteArrayOf(flag) + cmd + num + dataLen + crc16 + data

        val variableLength = getVariableLength(content.toList())

        packRawData = head + variableLength + content

        return this
    }

    enum class State(val value: Byte) {
        SUCCESS(0),
        PACKAGE_NUMBER_EXCEPTION(1),
        LENGTH_MISMATCH(2),
        CRC_FAILURE(3),
        WAITING_TO_SEND(4),
        OTHER(5)
    }
}
