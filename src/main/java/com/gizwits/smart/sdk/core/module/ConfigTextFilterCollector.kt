package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.common.DeviceAttribute
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that forwards values only when the device has a DataPointConfigText attribute.
 */
internal class ConfigTextFilterCollector(
    private val collector: FlowCollector<ByteArray>,
    private val handler:GizBaseDeviceHandler
) : FlowCollector<ByteArray> {

    override suspend fun emit(value: ByteArray) {
        // The attribute is read again for every value, so forwarding starts or stops whenever it
        // is set or cleared; values dropped here are not buffered.
        if (handler.associatedDevice[DeviceAttribute.DataPointConfigText] != null) {
            collector.emit(value)
        }
    }
}
