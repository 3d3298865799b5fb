/*
 * Works as a flow stage over a wrapped downstream collector. A value is emitted only after the
 * cast, the parameter check, the Base64 decoding and the config lookup all succeed.
 */
package com.gizwits.smart.sdk.core.module

import android.util.Base64
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.parser.GizCommandParser
import kotlinx.coroutines.flow.FlowCollector

/**
 * Validates each incoming state command, decodes its Base64 payload and emits
 * the command paired with the decoded data point response.
 */
internal class DataPointDecodeCollector(
    private val downstream: FlowCollector<Any?>,
    private val handler: GizBaseDeviceHandler,
) : FlowCollector<Any?> {
    /**
     * checkParameters returns the error to throw, or null when the command passes.
     */
    override suspend fun emit(it: Any?) =
        (it as DataPointStateCommand).checkParameters().let { e ->
            if (e == null) {
                // The !! throws when the device has no DataPointConfigText, and then nothing is
                // emitted.
                downstream.emit(
                    it to
                            GizCommandParser.decodeDataPoint(
                                Base64.decode(it.data, Base64.NO_WRAP),
                                handler.associatedDevice[DeviceAttribute.DataPointConfigText]!!
                            )
                )
            } else {
                throw e
            }
        }
}
