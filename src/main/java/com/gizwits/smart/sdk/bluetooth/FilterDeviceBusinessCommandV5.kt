/*
 * Keeps only packets whose fifth one-byte field, read after four one-byte fields, is one of the
 * given commands. A packet that throws while unpacking is reported with its hex dump and dropped.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.parser.CommandUnpacker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

/**
 * 过滤蓝牙返回数据的辅助方法
 *
 * @param commands 需要通过的指令
 * @return Flow<ByteArray> 只包含指定指令的数据
 */
internal fun Flow<ByteArray>.filterDeviceBusinessCommandV5(
    commands: IntArray
): Flow<ByteArray> = filter { data ->
    var command: Int? = null
    try {
        CommandUnpacker(data)
            .unpackAsInt(1)
            .unpackAsInt(1)
            .unpackAsInt(1)
            .unpackAsInt(1)
            .unpackAsInt(1) { command = it }
        // If no command value was read, the packet is dropped.
        command?.let { commands.contains(it) } ?: false
    } catch (e: Exception) {
        sendSentryError(e, mapOf("rawData" to data.toHexString()))
        false
    }
}
