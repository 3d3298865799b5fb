/*
 * Reports the end of an upgrade and decodes the device's final status. pack writes a fixed
 * eight-byte request with no payload. parse maps the first content byte to State and, for every
 * state except SUCCESS, records the matching GizOTAException in error.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.parser.BaseParser

internal class OtaCompleteParser : BaseParser() {
    override var cmd = 0x49

    var state = State.SUCCESS

    var error : GizOTAException? = null

    override fun parse(data: ByteArray): OtaCompleteParser {
        super.parse(data)

        // A byte with no matching value, such as 5 or above, falls back to OTHER instead of
        // failing.
        state = State.values().firstOrNull {
            it.value == content[0]
        } ?: State.OTHER

        when(state) {
            // SUCCESS leaves error untouched, so it stays null on a fresh instance.
            State.SUCCESS -> {
                // do nothings
            }
            State.LENGTH_ERROR -> {
                error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR
            }
            State.CRC_FAILURE -> {
                error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR
            }
            State.CANCELLED -> {
                error = GizOTAException.GIZ_SDK_OTA_CANCEL
            }
            State.OTHER -> {
                error = GizOTAException.GIZ_SDK_OTHERWISE
            }
        }

        return this
    }

    fun pack(): BaseParser {
        // Equals the number of bytes that follow it: flag, cmdHigh and cmd.
        val payloadLen = 0x03.toByte()
        val flag = 0x00.toByte()
        val cmdHigh = 0x00.toByte()
        val cmd = cmd.toByte()

        packRawData = byteArrayOf(0x00, 0x00, 0x00, 0x03, payloadLen, flag, cmdHigh, cmd)

        return this
    }

    enum class State(val value: Byte) {
        SUCCESS(0),
        LENGTH_ERROR(1),
        CRC_FAILURE(2),
        CANCELLED(3),
        OTHER(4),
    }
}
