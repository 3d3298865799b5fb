/*
 * Opens an upgrade by describing the firmware to the device and reads back where a transfer can
 * resume. pack puts the flag, command, product key with its length, padded version, MD5, file
 * length and CRC32 behind the header and a length from getVariableLength. parse reads a status
 * byte, the number of bytes already processed, their CRC32 as hex, and the largest chunk size the
 * device accepts.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.parser.BaseParser

internal class PreOTAParser : BaseParser() {
    override var cmd : Int = 0x43

    var state : State = State.PK_ERROR

    // 已下载大小
    var processedLen : Long = 0

    // 已下载CRC32
    var processedCrc32 : String = ""

    var packageMaxLen : Int = 20

    var error : GizOTAException? = null

    override fun parse(data: ByteArray): PreOTAParser {
        super.parse(data)
        var offset = 0
        // An unknown status byte is treated as PK_ERROR.
        state = State.values().firstOrNull {
            it.value == content[offset]
        } ?: State.PK_ERROR
        offset++

        when(state) {
            State.SUCCESS -> {
                // do nothings
            }
            State.PK_ERROR -> {
                error = GizOTAException.GIZ_SITE_PRODUCTKEY_INVALID
            }
            State.VERSION_IS_LOWER -> {
                error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW
            }
            State.SIZE_EXCEEDS_RANGE -> {
                error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_CHECK_FAILED
            }
        }

        // The reads at offsets 1, 5 and 9 need at least eleven content bytes: one for status, four
        // for length, four for CRC and two for the maximum size.
        processedLen = bytesToLong(content.subList(offset, offset + 4))
        offset += 4


        processedCrc32 = bytesToHexString(content.subList(offset, offset + 4).toByteArray())
        offset += 4

        packageMaxLen = bytesToInt(content.subList(offset, offset + 2))
        return this
    }

    fun pack(pk: String, softVer: String, md5: ByteArray, fileLen: Long, crc32: ByteArray): BaseParser {
        val head = byteArrayOf(0x00, 0x00, 0x00, 0x03)

        val cmd = byteArrayOf(0x00, cmd.toByte())
        val flag = 0x00.toByte()
        val pkBytes = pk.toByteArray()
        val pkLen = pk.length
        val softver = softVer.fillString(8).toByteArray()
        // A file of 4096 bytes gives "1000", which fillString pads to eight characters before
        // conversion.
        val fileLen = hexStringToByteArray(fileLen.toString(16).fillString(8))

        val content = byteArrayOf(flag) + cmd + byteArrayOf(pkLen.toByte()) + pkBytes + softver + md5 + fileLen + crc32

        val variableLength = getVariableLength(content.toList()).toByteArray()

        packRawData = head + variableLength + content

        return this
    }

    enum class State(val value: Byte) {
        SUCCESS(0),
        PK_ERROR(1),
        VERSION_IS_LOWER(2),
        SIZE_EXCEEDS_RANGE(3)
    }
}
