/*
 * Forwards only frames whose sn is in the allowed set. The sn is the first value unpacked, masked
 * to its low five bits. Frames that fail to unpack go to Sentry as hex and are dropped.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.parser.CommandUnpacker
import kotlinx.coroutines.flow.FlowCollector

/**
 * v5 命令根据sn过滤的Flow
 */
internal class SnV5FilterCollector<T>(
    private val downstream: FlowCollector<T>,
    private val sns: IntArray,
): FlowCollector<T>{
    override suspend fun emit(value: T) {
        // The cast needs T to be ByteArray, as SnV5FilteredFlow uses it. It sits outside the try.
        val bytes = value as ByteArray
        val matched = try {
            var sn : Int? = null
            CommandUnpacker(bytes).unpackAsInt(1){
                // The mask keeps five bits, so 0xA3 gives sn 3.
                sn = it and 0x1F
            }
            // If the handler never ran, sn stays null and the frame is dropped.
            sn?.let { sns.contains(it) } ?: false
        } catch (e: Exception) {
            sendSentryError(e, mapOf("rawData" to bytes.toHexString()))
            false
        }
        if (matched){
            downstream.emit(value)
        }
    }

}
