/*
 * Takes each pair of command and decode result and emits one value downstream: the extracted data
 * point JSON, or an empty JsonObject if anything fails. Errors inside the try are caught, logged
 * and reported so the flow keeps running. These include a null decoded data point or a failed
 * extraction Result. The cast sits outside the try and still throws for values of other types.
 */
package com.gizwits.smart.sdk.core.module

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.log.GizLog
import com.gizwits.smart.sdk.parser.DecodeDataPointResponse
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns a decoded command into a data point JSON object; on any failure the
 * error is logged and reported, and an empty object is emitted instead.
 */
internal class DataPointExtractCollector(
    private val downstream: FlowCollector<Any?>,
    private val handler: GizBaseDeviceHandler,
) : FlowCollector<Any?> {
    override suspend fun emit(it: Any?) = (it as Pair<DataPointStateCommand, DecodeDataPointResponse>).let {(s, r)->
        downstream.emit(
        try {
            if (r.isSuccess) {
                // getOrThrow turns a failed Result into an exception, which the catch below
                // handles.
                GizCommandParser.extractDataPoint(
                    handler.associatedDevice[DeviceAttribute.DataPointConfigText]!!,
                    r.decodedDataPoint!!,
                    s.serialNumber,
                    s.commandCode
                ).getOrThrow()
            } else {
                // Every unsuccessful decode, whatever its errorCode, ends as
                // UNKNOWN_DECODE_EXCEPTION.
                when (r.errorCode) {
                    0 -> throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
                    else -> throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
                }
            }
        } catch (e: Exception) {
            GizLog.logger.e(e, "Failed to parse data point")
            // The report carries the serial number and command code as context.
            sendSentryError(
                e, mapOf(
                    "context" to "mapToDataPoint",
                    "serialNumber" to s.serialNumber.toString(),
                    "commandCode" to s.commandCode.toString()
                )
            )
            JsonObject()
        })
    }
}
