/*
 * Builds a request that asks the device to report the listed data point attributes. The attributes
 * are encoded from the configuration string and sent with the APP_CTRL code held in cmd.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.parser.GizCommandParser
import com.google.gson.JsonArray

class GetDeviceStatusParserV5(mtu:Int): BaseParserV5(mtu) {

    override var cmd: Int = DeviceCommandConstantV5.APP_CTRL.commandCode

    override fun parse(data: ByteArray): GetDeviceStatusParserV5 {
        // Returns without calling super.parse, so no frame fields are filled.
        return this
    }

    fun pack(sn: UInt, dataPointConfig:String,attributes: JsonArray?): BaseParserV5 {
        // An encoding failure falls back to an empty payload
        val data = GizCommandParser.encodeReadDataPoint(dataPointConfig,attributes).getOrElse {
            byteArrayOf()
        }
        return super.pack(cmd.toByte(),sn,data)
    }



}
