/*
 * Decodes a device's firmware-transfer-complete reply (command 0x49) into a result state and a
 * matching exception, and builds the fixed request frame for that command. parse first lets the
 * base class fill content, then reads the status from its first byte.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.parser.BaseParser

/**
 *  OTA 固件数据传输完成的指令
 */
class OtaCompleteParser : BaseParser() {

    override var cmd: Int = 0x49 // 设备命令

    var state: State = State.SUCCESS

    var error: GizOTAException? = null

    enum class State(val value: Byte) {
        SUCCESS(0x00),
        LENGTH_ERROR(0x01),
        CRC_FAILURE(0x02),
        CANCELLED(0x03),
        OTHER(0x04),  // 其它错误
    }

    override fun parse(data: ByteArray): OtaCompleteParser {
        super.parse(data)

        // The first content byte is matched against each State value, so an unlisted byte such as
        // 0x07 falls through to OTHER.
        state = State.entries.find { it.value == content[0] } ?: State.OTHER

        when (state) {
            State.LENGTH_ERROR -> error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR
            State.CRC_FAILURE -> error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR
            State.CANCELLED -> error = GizOTAException.GIZ_SDK_OTA_CANCEL
            State.OTHER -> error = GizOTAException.GIZ_SDK_OTHERWISE
            else -> {}
        }

        return this
    }

    fun pack(): BaseParser {
        // Fixed header bytes followed by the low byte of cmd, which gives 0x49 here.
        packRawData = byteArrayOf(0x00, 0x00, 0x00, 0x03, 0x03, 0x00, 0x00, cmd.toByte())
        return this
    }
}
