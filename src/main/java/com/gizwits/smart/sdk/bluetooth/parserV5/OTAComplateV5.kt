/*
 * Signals the end of a firmware transfer. It maps the device's one-byte status reply to a success
 * flag and a GizOTAException.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.extend.toRealUInt

class OTAComplateV5(mtu:Int): BaseParserV5(mtu)  {

    override var cmd: Int = DeviceCommandConstantV5.APP_SEND_OTA_COMPLETE.commandCode

    var isSuccess: Boolean = false

    var error: GizOTAException? = null

    override fun parse(data: ByteArray): OTAComplateV5 {
        // Frames shorter than five bytes are ignored and leave isSuccess and error unchanged.
        if(data.size < 5)return this
        super.parse(data)
        // Status 0 is success, 1 is a firmware length error, 2 is a CRC32 error, and any other
        // value is a generic OTA error.
        when (payload[0].toRealUInt()) {
            0u -> {
                isSuccess = true
            }
            1u -> {
                isSuccess = false
                error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_LENGTH_ERROR
            }
            2u -> {
                isSuccess = false
                error = GizOTAException.GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR
            }
            else -> {
                isSuccess = false
                error = GizOTAException.GIZ_SDK_OTHERWISE
            }
        }
        return this
    }

    fun pack(sn:UInt): BaseParserV5 {
        return super.pack(cmd.toByte(),sn, byteArrayOf(0x01))
    }

}
