/*
 * Returns a flow that, each time it is collected, collects this flow through
 * CommandFilterCollector, so only frames with the listed commands pass.
 */
package com.gizwits.smart.sdk.core.module

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun Flow<ByteArray>.filterDeviceCommand(vararg commands:Int): Flow<ByteArray> {
    return object : Flow<ByteArray> {
        override suspend fun collect(collector: FlowCollector<ByteArray>) {
            this@filterDeviceCommand.collect(CommandFilterCollector(downstream = collector,commands = commands))
        }
    }
}
