/*
 * Wraps a flow collector so that each value sent upstream is parsed as a V5 data-point frame and
 * emitted downstream as a JSON object.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.bluetooth.parserV5.DataPointParserV5
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

private class MapToV5DataPointCollector<T>(
    private val downstream: FlowCollector<JsonObject>,
    private val handler: GizBleDeviceHandler
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if an upstream value is not a ByteArray.
        value as ByteArray
        val dataPointParser = DataPointParserV5(handler.CURRENT_BLUETOOTH_MTU)
        // The !! throws if the device has no DataPointConfigText attribute.
        dataPointParser.parse(value,handler.associatedDevice[DeviceAttribute.DataPointConfigText]!! as String)
        val dataPoint = dataPointParser.getDataPoint()
        downstream.emit(dataPoint)
    }
}
