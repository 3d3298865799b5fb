/*
 * Receives raw byte arrays and sends each one, decoded by the handler into a Result of the
 * requested class, to the downstream collector.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.flow.FlowCollector

/**
 * 设备响应转换 Flow
 */
internal class DeviceResponseCollector<T>(
    private val downstream: FlowCollector<Result<T>>,
    private val handler: GizBleDeviceHandler,
    private val classOfT: Class<T>
): FlowCollector<ByteArray>{

    override suspend fun emit(value: ByteArray) {
        downstream.emit(handler.decodeResponseCommandV5<T>(value, classOfT))
    }

}
