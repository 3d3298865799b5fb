/*
 * Forwards only frames whose command is listed. The command is the second value unpacked, masked
 * to its low seven bits. Frames that fail to unpack are sent to Sentry with their hex dump and
 * dropped.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.parser.CommandUnpacker
import kotlinx.coroutines.flow.FlowCollector

/**
 * v5 命令根据command过滤的Flow
 */
internal class V5FilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val commands: IntArray,
): FlowCollector<T>{
    override suspend fun emit(value: T) {
        // The cast needs T to be ByteArray, as V5FilteredFlow uses it. It sits outside the try.
        val bytes = value as ByteArray
        val matched = try {
            var command : Int? = null
            // The first unpackAsInt(1) has no handler, so that value is skipped.
            CommandUnpacker(bytes).unpackAsInt(1).unpackAsInt(1) {
                // The mask keeps seven bits, so 0x85 gives command 5.
                command = it and 0x7F
            }
            command?.let { commands.contains(it) } ?: false
        } catch (e: Exception) {
            sendSentryError(e, mapOf("rawData" to bytes.toHexString()))
            false
        }
        if (matched){
            downstream.emit(value)
        }
    }

}
