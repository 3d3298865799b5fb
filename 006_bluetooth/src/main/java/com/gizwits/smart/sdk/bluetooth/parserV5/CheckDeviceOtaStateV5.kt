/*
 * Builds the frame that asks the device to start a firmware upgrade, and reads the reply. The
 * request payload holds the upgrade target, version, length and CRC. The reply gives the
 * permission flag, the byte offset and the package count.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.extend.convertToBytes
import com.gizwits.smart.sdk.extend.toRealUInt
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType

class CheckDeviceOtaStateV5(mtu: Int) : BaseParserV5(mtu) {
    override var cmd: Int = DeviceCommandConstantV5.APP_SEND_START_UPGRADE.commandCode

    var allowUpgrade = false
    var lastTransferBytes: UInt = 0u
    var numTransmitPackages: UInt = 0u
    override fun parse(data: ByteArray): CheckDeviceOtaStateV5 {
        // Short frames and payloads are ignored and the fields keep their previous values.
        if (data.size < 6) {
            return this
        }
        super.parse(data)
        if (payload.size < 6) {
            return this
        }

        allowUpgrade = payload[0].toInt() == 1

        // Bytes 1 to 4 form a 32-bit value, most significant first, so 00 00 10 00 gives 4096.
        lastTransferBytes =
            (payload[1].toRealUInt() shl 24) or (payload[2].toRealUInt() shl 16) or (payload[3].toRealUInt() shl 8) or payload[4].toRealUInt()

        // Only the low four bits count, plus one: 0x00 gives 1, and 0x2F gives 16.
        numTransmitPackages = ((payload[5].toInt() and 0xF) + 1).toUInt()

        return this
    }

    fun pack(
        sn: UInt,
        type: GizOTAFirmwareType,
        version: String,
        length: UInt,
        crc32: ByteArray
    ): BaseParserV5 {
        val payload = createPayloadData(type, version, length, crc32)
        return pack(cmd.toByte(), sn, payload)
    }

    private fun createPayloadData(
        type: GizOTAFirmwareType,
        version: String,
        length: UInt,
        crc32: ByteArray
    ): ByteArray {
        // Module firmware is marked 0, and every other type is marked 1.
        var upgradeIdentifier = 1.toByte()
        if (type == GizOTAFirmwareType.Module) {
            upgradeIdentifier = 0.toByte()
        }
        var upgradeIdentifier2 = 0.toByte()
        var payloadData = ByteArray(0)
        payloadData += upgradeIdentifier
        // Parts that are not numbers are dropped before the count check, so "1.x.2.3" passes as 1,
        // 2, 3. If the count is not three, the payload is empty.
        val hs = version.split(".")
            .mapNotNull { it.toIntOrNull() }
            .takeIf { it.size == 3 } ?: return ByteArray(0)
        payloadData += hs[0].toByte()
        payloadData += hs[1].toByte()
        // The first two parts are cut to one byte each. The third part takes two bytes, high byte
        // first, so 300 gives 0x01 0x2C.
        payloadData += ((hs[2].and(0XFF00)).shr(8)).toByte()
        payloadData += hs[2].toByte()
        payloadData += length.convertToBytes()
        payloadData += crc32
        payloadData += upgradeIdentifier2
        return payloadData
    }
}
