/*
 * Decodes a device reply payload into JSON data points using a data point configuration string. It
 * also encodes named data point writes into a control frame. Both directions depend on
 * GizCommandParser.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.Sentry.sendSentryError
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonObject

class DataPointParserV5(mtu: Int) : BaseParserV5(mtu) {
    override var cmd: Int = DeviceCommandConstantV5.DEVICE_REPLY.commandCode

    var dataPoint: JsonObject = JsonObject()

    fun parse(data: ByteArray, dataPointConfig: String): DataPointParserV5 {
        super.parse(data)
        // sn and cmd come from the base parse on the previous line, so that call must run first.
        val res = GizCommandParser.decodeDataPoint(payload,dataPointConfig)
        try {
            if (res.isSuccess) {
                // A failed extraction throws from getOrThrow and ends up in the catch below.
                dataPoint = GizCommandParser.extractDataPoint(dataPointConfig,res.decodedDataPoint!!,sn.toInt(),cmd).getOrThrow()
            } else {
                if (res.errorCode != 0) {
                    throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
                } else {
                    throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
                }
            }
        } catch (e: Exception) {
            // Any decode failure is reported and then swallowed, so dataPoint keeps its previous
            // value and the caller cannot tell that the decode failed.
            sendSentryError(e, mapOf<String, String>())
        }
        return this
    }

    fun pack(
        sn: UInt,
        dataPointConfig: String,
        vararg dps: Pair<String, Any>
    ): BaseParserV5{
        // The frame always uses the APP_CTRL command, not cmd. If encoding fails, it still sends
        // an empty payload.
        return GizCommandParser.encodeWriteDataPoint(dataPointConfig,*dps).fold(
            onSuccess = {
                pack(DeviceCommandConstantV5.APP_CTRL.commandCode.toByte(), sn, it)
            },
            onFailure = {
                pack(DeviceCommandConstantV5.APP_CTRL.commandCode.toByte(), sn, ByteArray(0))
            }
        )
    }

}
