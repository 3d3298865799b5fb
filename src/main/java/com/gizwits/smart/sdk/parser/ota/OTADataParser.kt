/*
 * Decodes device replies to firmware data packets and builds the outgoing packets that carry each
 * firmware chunk. parse reads a two-byte package number and a status byte from content. pack
 * assembles the header, a variable length and the body into packRawData. Both return the same
 * instance.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.parser.BaseParser

class OTADataParser : BaseParser() {
    override var cmd = 0x47
    //具体第几个数据包
    var packageNum = 0

    var state = State.OTHER

    override fun parse(data: ByteArray): OTADataParser {
        super.parse(data)

        var index = 0
        packageNum = bytesToInt(content.subList(index, index + 2))
        index += 2

        // The status byte follows the package number at offset 2, and an unrecognised value maps
        // to OTHER.
        state =
            State.values().find { it.value == content[index] } ?: State.OTHER

        return this
    }

    fun pack(data: ByteArray, packageNum: Int): BaseParser {
        val header = byteArrayOf(0x00, 0x00, 0x00, 0x03)
        val flag = byteArrayOf(0x00)
        val attrFlag = byteArrayOf(0x00, cmd.toByte())
        // Package number and chunk size are each written as hex digits widened to four by
        // fillString, which gives two bytes; for example, 10 becomes "a" before widening.
        val packNumArr = fillString(Integer.toString(packageNum, 16), 4).hexStringToByteArray()
        val pkLen = fillString(Integer.toString(data.size, 16), 4).hexStringToByteArray()
        val crc = crc16modbus(data)

        // The CRC covers only the chunk data, not the flag, attribute, number or length bytes
        // placed before it.
        val content = flag + attrFlag + packNumArr + pkLen + crc + data

        val len = getVariableLength(content.toList())

        packRawData = header + len + content

        return this
    }

    enum class State(val value: Byte) {
        //成功
        SUCCESS(0.toByte()),

        //包序号异常
        PACKAGE_NUMBER_EXCEPTION(1.toByte()),

        //长度不匹配
        LENGTH_MISMATCH(2.toByte()),

        //crc校验失败
        CRC_FAILURE(3.toByte()),

        //等待发送
        WAITING_TO_SEND(4.toByte()),

        OTHER(5.toByte())
    }
}
