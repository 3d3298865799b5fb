/*
 * Reads a Wi-Fi configuration event reply. The first payload byte is the event state, the second
 * is the length of the log, and the UTF-8 log text follows.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.common.GizWiFiActivatorEvent
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5

class ActivatorLogV5(mtu: Int): BaseParserV5(mtu) {
    override var cmd: Int = DeviceCommandConstantV5.CONFIG_WIFI_EVENT_RES.commandCode

    var state: GizWiFiActivatorEvent = GizWiFiActivatorEvent.UNKNOWN

    var logString: String = ""

    override fun parse(data: ByteArray): ActivatorLogV5 {
        super.parse(data)
        var logStringLength = 0

        val result: MutableList<Byte> = payload.toMutableList()
        // 结果
        state = GizWiFiActivatorEvent.fromInt(result[0].toInt())
        result.removeAt(0)

        // log占用的长度
        logStringLength = result[0].toInt() and 0xFF
        result.removeAt(0)
        // log
        if (payload.size >= logStringLength + 2) {
            logString = result.take(logStringLength).toByteArray().toString(Charsets.UTF_8)
        }
        return this
    }

}
