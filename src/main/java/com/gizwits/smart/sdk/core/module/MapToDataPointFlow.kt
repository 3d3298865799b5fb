/*
 * Turns a flow of state commands into JSON data points in two chained map stages. The first
 * decodes the Base64 payload against the device's data point config text and pairs the command
 * with the result. The second extracts the data points. Both stages read the config from
 * associatedDevice and assert it is non-null.
 */
package com.gizwits.smart.sdk.core.module

import android.util.Base64
import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.common.DeviceAttribute
import com.gizwits.smart.sdk.core.module.model.DataPointStateCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Decodes each command's payload with the device's data point config and extracts the data points as JSON.
// Invalid commands throw; failures while extracting are reported and yield an empty object.
internal fun GizBaseDeviceHandler.mapToDataPoint(upstream: Flow<DataPointStateCommand>): Flow<JsonObject> =
    upstream.map {
        // checkParameters yields a throwable or null; a non-null value is thrown here, outside the
        // later try, so it ends the flow.
        it.checkParameters()?.let { throw it }

        val decodedDataPoint = GizCommandParser.decodeDataPoint(
            Base64.decode(
                it.data,
                Base64.NO_WRAP
            ),
            associatedDevice[DeviceAttribute.DataPointConfigText]!!
        )
        // The command travels with the decode result because the second stage needs its
        // serialNumber and commandCode.
        Pair(it, decodedDataPoint)
    }.map { (stateCommand, decodeData) ->
        try {
            if (!decodeData.isSuccess) {
                // Every error code, zero or otherwise, maps to the same exception.
                when (decodeData.errorCode) {
                    0 ->
                        throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
                    else -> throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
                }
            } else {
                val dataPointConfigText = associatedDevice[DeviceAttribute.DataPointConfigText]!!
                GizCommandParser.extractDataPoint(
                    dataPointConfigText,
                    decodeData.decodedDataPoint!!,
                    stateCommand.serialNumber,
                    stateCommand.commandCode,
                ).getOrThrow()
            }
        } catch (e: Exception) {
            // Both a failed decode and a failed extraction land here.
            sendSentryError(e, emptyMap())
            JsonObject()
        }
    }
