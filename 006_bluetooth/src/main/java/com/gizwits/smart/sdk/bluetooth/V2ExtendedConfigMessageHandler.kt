/*
 * Forwards each received byte array unchanged to handler.handleV2ExtendedConfigMessage.
 */
package com.gizwits.smart.sdk.bluetooth

/**
 * V2 扩展配网接口消息
 */
internal class V2ExtendedConfigMessageHandler(private val handler: GizBleDeviceHandler) : suspend (ByteArray) -> Unit {
    override suspend operator fun invoke(data: ByteArray) {
        handler.handleV2ExtendedConfigMessage(data)
    }
}
