/*
 * Reads a one-byte state from a reply payload and builds an outgoing frame that carries one state
 * byte, using the framing in BaseParserV5.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5

class BleResetParserV5(mtu: Int): BaseParserV5(mtu) {
    override var cmd: Int = DeviceCommandConstantV5.APP_BIND.commandCode

    var state: UInt = 0u
    override fun parse(data: ByteArray): BleResetParserV5 {
        super.parse(data)
        // Expects at least one payload byte after the base parse.
        state = payload[0].toUInt()
        return this
    }

    fun pack(sn: UInt, state: UInt): BaseParserV5 {
        return pack(cmd.toByte(), sn, byteArrayOf(state.toByte()))
    }

}
