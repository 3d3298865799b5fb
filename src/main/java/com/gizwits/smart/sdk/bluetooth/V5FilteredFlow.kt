/*
 * Cold flow that re-emits only upstream byte arrays whose command is listed. Each collection wraps
 * the collector in a new V5FilterCollector.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * v5 命令根据command过滤的Flow
 */
internal class V5FilteredFlow(
    private val upstream: Flow<ByteArray>,
    private val commands: IntArray
) : Flow<ByteArray> {

    override suspend fun collect(collector: FlowCollector<ByteArray>) {
        upstream.collect(V5FilterCollector(collector,commands))
    }

}
