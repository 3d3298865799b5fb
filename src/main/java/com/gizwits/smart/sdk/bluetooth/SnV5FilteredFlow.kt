/*
 * Cold flow that re-emits only upstream byte arrays whose sn is listed. Each collection filters
 * through a new SnV5FilterCollector.
 */
package com.gizwits.smart.sdk.bluetooth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * v5 命令根据sn过滤的Flow
 */
internal class SnV5FilteredFlow(
    private val upstream: Flow<ByteArray>,
    private val sns: IntArray
) : Flow<ByteArray> {

    override suspend fun collect(collector: FlowCollector<ByteArray>) {
        upstream.collect(SnV5FilterCollector(collector,sns))
    }

}
