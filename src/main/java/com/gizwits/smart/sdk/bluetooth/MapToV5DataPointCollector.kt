/*
 * Turns each byte array from an upstream flow into a parsed data-point JSON object and emits it
 * downstream; MapToV5DataPointFlow wires it in.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.bluetooth.parserV5.DataPointParserV5
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

internal class MapToV5DataPointCollector<T>(
    private val downstream: FlowCollector<JsonObject>,
    private val handler: GizBleDeviceHandler
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        value as ByteArray
        val parser = DataPointParserV5(handler.CURRENT_BLUETOOTH_MTU)
        // This throws if the device has no data-point config text. A new parser is built for each
        // value, so no state carries between packets.
        parser.parse(value, handler.associatedDevice[DeviceAttribute.DataPointConfigText]!! as String)
        downstream.emit(parser.dataPoint)
    }
}
