/*
 * Sends the BLE key as hex-decoded bytes and reads whether the device accepted it.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.extend.hexToByteArray

class LoginParserV5(mtu: Int): BaseParserV5(mtu) {

    override var cmd = DeviceCommandConstantV5.APP_SEND_BLE_KEY.commandCode

    var result = false

    override fun parse(data: ByteArray): LoginParserV5 {
        super.parse(data)
        // A zero first payload byte means success, and an empty payload throws an index exception.
        result = payload[0] == 0.toByte()
        return this
    }

    fun pack(sn:UInt, bleKey: String): BaseParserV5 {
        return super.pack(cmd.toByte(),sn,bleKey.hexToByteArray())
    }

}
