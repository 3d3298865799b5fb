/*
 * Converts data point payloads to and from JSON using a data point configuration string. parse
 * decodes a device reply into dataPoint, and pack encodes the values to write and frames them with
 * the APP_CTRL command code.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonObject

class DataPointParserV5(mtu:Int): BaseParserV5(mtu) {


    override var cmd: Int = DeviceCommandConstantV5.DEVICE_REPLY.commandCode

    var dataPoint: JsonObject = JsonObject()

    fun parse(data: ByteArray, dataPointConfig: String): DataPointParserV5 {
        super.parse(data)
        val res= GizCommandParser.decodeDataPoint(payload,dataPointConfig)
        when(res.isSuccess){
            // Extraction uses the frame's sequence number and cmd, and getOrThrow rethrows any
            // failure from it, so dataPoint is replaced only on success.
            true -> dataPoint = GizCommandParser.extractDataPoint(dataPointConfig, res.decodedDataPoint!!, sn.toInt(), cmd).getOrThrow()
            // Every error code, zero included, throws the same exception.
            false -> when(res.errorCode){
                0-> throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
                else -> throw GizCtrlException.UNKNOWN_DECODE_EXCEPTION
            }
        }

        return this
    }

    fun pack(sn: UInt, dataPointConfig:String,vararg dps:Pair<String,Any?>): BaseParserV5 {
        // An encoding failure falls back to an empty payload
        val data = GizCommandParser.encodeWriteDataPoint(dataPointConfig,*dps).getOrElse {
            byteArrayOf()
        }
        return super.pack(DeviceCommandConstantV5.APP_CTRL.commandCode.toByte(),sn,data)
    }

}
