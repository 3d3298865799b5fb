/*
 * Handles the final step of a firmware update. parse turns the first content byte into a State
 * and, for every state other than SUCCESS, sets a matching GizOTAException in error. pack builds a
 * fixed acknowledgement frame that has no payload beyond its flag and attribute bytes.
 */
package com.gizwits.smart.sdk.parser.ota

import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.parser.BaseParser

class OtaCompleteParser : BaseParser() {
    override var cmd = 0x50

    var state = State.SUCCESS

    var error: GizOTAException? = null

    override fun parse(data: ByteArray): OtaCompleteParser {
        super.parse(data)

        state = State.values().find { it.value == content[0] }
            ?: State.OTHER

        when (state) {
            State.LENGTH_ERROR -> error =
                GizOTAException.GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR
            State.CRC_FAILURE -> error =
                GizOTAException.GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR
            State.CANCELLED -> error =
                GizOTAException.GIZ_SDK_OTA_DEVICE_CANCEL
            State.OTHER -> error =
                GizOTAException.GIZ_SDK_OTHERWISE
            // SUCCESS leaves error as it was, so a value set by an earlier parse on this instance
            // is kept.
            State.SUCCESS -> {
            }
        }
        return this
    }

    fun pack(): BaseParser {
        val header = byteArrayOf(0x00, 0x00, 0x00, 0x03)
        // The length byte 3 counts the one flag byte plus the two attribute bytes. The attribute
        // uses 0x49, not cmd.
        val payloadLen = byteArrayOf(0x03)
        val flag = byteArrayOf(0x00)
        val attrFlag = byteArrayOf(0x00, 0x49.toByte())

        packRawData = header + payloadLen + flag + attrFlag

        return this
    }

    enum class State(val value: Byte) {
        SUCCESS(0.toByte()),
        LENGTH_ERROR(1.toByte()),
        CRC_FAILURE(2.toByte()),
        CANCELLED(3.toByte()),
        OTHER(4.toByte())
    }
}
