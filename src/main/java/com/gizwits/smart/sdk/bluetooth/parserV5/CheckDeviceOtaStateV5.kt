/*
 * Handles the V5 start-upgrade exchange. pack builds a request from firmware type, dotted version,
 * length and CRC32. parse reads the reply: whether the upgrade is allowed, how many bytes were
 * already transferred, and how many packages to send at a time.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.extend.convertToBytes
import com.gizwits.smart.sdk.extend.toRealUInt
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType

class CheckDeviceOtaStateV5(mtu: Int): BaseParserV5(mtu = mtu) {
    override var cmd: Int = DeviceCommandConstantV5.APP_SEND_START_UPGRADE.commandCode
    var allowUpgrade: Boolean = false
    var lastTransferBytes: UInt = 0u
    var numTransmitPackages: UInt = 0u

    override fun parse(data: ByteArray): CheckDeviceOtaStateV5 {
        // Only replies with at least 6 payload bytes are read; anything shorter keeps the
        // defaults.
        if(data.size < 6) {return this}
        super.parse(data)
        if (payload.size < 6) {return this}
        allowUpgrade = payload[0].toInt() == 1
        // Big-endian, e.g. 00 00 01 00 gives 256.
        lastTransferBytes = (payload[1].toRealUInt() shl 24) or
                (payload[2].toRealUInt() shl 16) or
                (payload[3].toRealUInt() shl 8) or
                payload[4].toRealUInt()
        // Low nibble plus one, so the range is 1 to 16, e.g. 0x03 gives 4.
        numTransmitPackages = ((payload[5].toInt() and 0x0F ) +1).toUInt()
        return this
    }

    fun pack(sn: UInt, type: GizOTAFirmwareType,version:String, length: UInt, crc32: ByteArray): BaseParserV5 {
        val payload = createPayloadData(type, version, length, crc32)
        return super.pack(this.cmd.toByte(), sn, payload)
    }
    /**
     * Layout: type byte, major, minor, patch as two big-endian bytes, length bytes from
     * convertToBytes, the given crc32, then a 0x00 upgrade identifier.
     */
    private fun createPayloadData(type: GizOTAFirmwareType, version: String, length: UInt, crc32: ByteArray): ByteArray {
        val upgradeIdentifier: Byte = 0x00
        // Module maps to 0x00 and every other type to 0x01.
        val typeByte: Byte = if (type == GizOTAFirmwareType.Module) 0x00 else 0x01
        // Parts that are not numbers are dropped, e.g. "1.x.2.3" still gives [1, 2, 3]; "1.2.300"
        // becomes bytes 01 02 01 2C.
        val productVer = version.split(".").mapNotNull { it.toIntOrNull() }
        if (productVer.size != 3) {
            // An empty payload makes the base pack produce no frames at all.
            return byteArrayOf() // 版本格式错误
        }
        var payloadData: ByteArray = byteArrayOf()

        payloadData += typeByte
        payloadData += productVer[0].toByte()
        payloadData += productVer[1].toByte()
        payloadData += (productVer[2] shr 8).toByte()
        payloadData += productVer[2].toByte()
        payloadData += length.convertToBytes()
        payloadData += crc32
        payloadData += upgradeIdentifier
        return payloadData
    }
}
