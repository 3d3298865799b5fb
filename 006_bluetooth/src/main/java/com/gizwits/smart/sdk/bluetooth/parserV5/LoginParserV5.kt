/*
 * Sends the BLE key as raw bytes decoded from a hex string, and reads the device's login result
 * from the reply.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.extend.hexToByteArray

class LoginParserV5(mtu: Int): BaseParserV5(mtu) {
    override var cmd: Int = DeviceCommandConstantV5.APP_SEND_BLE_KEY.commandCode

    var result: Boolean = false
    override fun parse(data: ByteArray): LoginParserV5 {
        super.parse(data)
        // A first payload byte of 0 means success. Any other value means failure.
        result = payload[0].toInt() == 0
        return this
    }

    fun pack(sn: UInt, bleKey: String): BaseParserV5 {
        return pack(cmd.toByte(), sn, bleKey.hexToByteArray())
    }
}
