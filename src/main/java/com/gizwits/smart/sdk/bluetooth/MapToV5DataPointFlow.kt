/*
 * Presents a byte-array flow as a JSON data-point flow. Each collect call collects upstream again
 * through a new MapToV5DataPointCollector, so every collector gets its own parsing.
 */
package com.gizwits.smart.sdk.bluetooth

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MapToV5DataPointFlow (
    private val upstream: Flow<ByteArray>, private val handler: GizBleDeviceHandler
) : Flow<JsonObject> {

    override suspend fun collect(collector: FlowCollector<JsonObject>) {
        upstream.collect(MapToV5DataPointCollector(collector, handler))
    }

}
