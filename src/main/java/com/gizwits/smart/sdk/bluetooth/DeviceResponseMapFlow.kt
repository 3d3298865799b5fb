/*
 * Turns a byte-array flow into a flow of decoded Results. Nothing runs until collect, which pipes
 * upstream through a new DeviceResponseCollector, so each collection decodes afresh.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 设备响应转换 Flow
 */
internal class DeviceResponseMapFlow<T>(
    private val upstream: Flow<ByteArray>,
    private val handler: GizBleDeviceHandler,
    private val classOfT: Class<T>
) : Flow<Result<T>> {

    override suspend fun collect(collector: FlowCollector<Result<T>>) {
        upstream.collect(DeviceResponseCollector(collector, handler, classOfT))
    }

}
