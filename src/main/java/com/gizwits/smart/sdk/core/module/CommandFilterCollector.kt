/*
 * Passes downstream only those byte frames whose command value is in the given array. Each frame
 * is read with CommandUnpacker, which must first match the bytes 00 00 00 03. Any parse exception
 * is sent to Sentry with the frame in hex, and the frame is dropped.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.parser.CommandUnpacker
import kotlinx.coroutines.flow.FlowCollector

internal class CommandFilterCollector(
    private val downstream: FlowCollector<ByteArray>,
    private val commands: IntArray // 需要过滤的 command 值列表
) : FlowCollector<ByteArray> {

    override suspend fun emit(value: ByteArray) {
        val isWanted = run {
            try {
                val commandFlags = byteArrayOf(0x00, 0x00, 0x00, 0x03)
                var command:Int? = null
                CommandUnpacker(value)
                    .unpackEqualBytes(commandFlags)
                    .unpackAsMutableLength(4)
                    .unpackAsInt(1)
                    .unpackAsInt(2) {
                        command = it
                    }
                // If the last unpack step never calls back, command stays null and the frame is
                // dropped.
                command != null && commands.contains(command!!)
            } catch (e: Exception) {
                val map = mapOf("rawData" to value.toHexString())
                sendSentryError(e,map)
                false
            }
        }

        if (isWanted) {
            downstream.emit(value)
        }
    }
}
