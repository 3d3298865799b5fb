/*
 * Runs the pre-update handshake: pack sends the product key, version, MD5, file length and CRC32,
 * and parse reads the device's answer. The reply holds a status byte at offset 0, a four-byte
 * processed length at 1 to 4, a four-byte CRC32 at 5 to 8 kept as hex text, and a two-byte maximum
 * packet length at 9 to 10. Unknown status bytes fall back to PK_ERROR, so they report an invalid
 * product key.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.parser.BaseParser

class PreOTAParser : BaseParser() {
    override var cmd = 0x43

    var processedLen = 0L
    var processedCrc32 = ""

    //安全数据包最大长度
    var packageMaxLen = 20

    var error: GizOTAException? = null

    var state = State.PK_ERROR

    override fun parse(data: ByteArray): PreOTAParser {
        super.parse(data)

        var index = 0

        state =
            State.values().find { it.value == content[index] } ?: State.PK_ERROR
        index++
        when (state) {
            State.PK_ERROR -> error = GizOTAException.GIZ_SITE_PRODUCTKEY_INVALID
            State.VERSION_IS_LOWER -> error =
                GizOTAException.GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW
            State.SIZE_EXCEEDS_RANGE -> error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_CHECK_FAILED
            else -> {
            }
        }

        // These fields are read whatever the state, so content must hold at least 11 bytes or
        // subList throws.
        processedLen = bytesToLong(content.subList(index, index + 4))
        index += 4

        processedCrc32 = content.subList(index, index + 4).toByteArray().bytesToHexString()
        index += 4

        packageMaxLen = bytesToInt(content.subList(index, index + 2))

        return this
    }

    fun pack(
        pk: String,
        softVer: String,
        md5: ByteArray,
        fileLen: Long,
        crc32: ByteArray
    ): BaseParser {
        val header = byteArrayOf(0x00, 0x00, 0x00, 0x03)
        val attrFlag = byteArrayOf(0x00, cmd.toByte())
        val flags = byteArrayOf(0x00)
        val pkValue = pk.toByteArray()
        val pkLen = pk.length.toByte()
        val ver = fillString(softVer, 8).toByteArray()//手机侧采用8位字符串表示，位数不够，高位补0
        // The file length becomes eight hex digits, which is four bytes: 1024 is "400", giving 00
        // 00 04 00.
        val len = fillString(fileLen.toString(16), 8).hexStringToByteArray()
        val content = flags + attrFlag + byteArrayOf(pkLen) + pkValue + ver + md5 + len + crc32
        packRawData = header + getVariableLength(content.toList()).toByteArray() + content

        return this
    }

    enum class State(val value: Byte) {
        //成功
        SUCCESS(0.toByte()),

        //PK错误
        PK_ERROR(1.toByte()),

        //版本较低
        VERSION_IS_LOWER(2.toByte()),

        //超过容量
        SIZE_EXCEEDS_RANGE(3.toByte())
    }
}
