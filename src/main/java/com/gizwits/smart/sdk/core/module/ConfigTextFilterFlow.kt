package com.gizwits.smart.sdk.core.module

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes raw data through only while the associated device has a
 * DataPointConfigText attribute.
 */
internal class ConfigTextFilterFlow(
    private val source: Flow<ByteArray>,
    private val handler:GizBaseDeviceHandler
) : Flow<ByteArray> {
    /**
     * Each collect call starts a new collection of the source, wrapped in its own filtering
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<ByteArray>) {
        source.collect(ConfigTextFilterCollector(collector, handler))
    }
}
