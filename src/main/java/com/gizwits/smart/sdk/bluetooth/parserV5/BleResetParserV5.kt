/*
 * Sends and reads a one-byte V5 message using the APP_BIND command code: pack sends state as the
 * only payload byte, and parse stores the first payload byte in state.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5

internal class BleResetParserV5(mtu: Int): BaseParserV5(mtu = mtu) {
    override var cmd: Int = DeviceCommandConstantV5.APP_BIND.commandCode
    var state: UInt = 0u

    override fun parse(data: ByteArray): BleResetParserV5 {
        super.parse(data)
        if (payload.isEmpty()) return this
        this.state = payload[0].toUInt()
        return this
    }

    fun pack(sn: UInt, state: UInt): BaseParserV5 {
        return super.pack(this.cmd.toByte(), sn, byteArrayOf(state.toByte()))
    }
}
