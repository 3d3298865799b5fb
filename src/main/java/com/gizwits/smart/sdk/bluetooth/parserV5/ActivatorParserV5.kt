/*
 * Builds the Wi-Fi configuration request sent over BLE. Each credential is length-prefixed, and
 * the append data from getWifiConfigAppendData depends on needBind.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.common.getWifiConfigAppendData
import com.gizwits.smart.sdk.core.module.model.DeviceCommandConstantV5
import com.gizwits.smart.sdk.extend.convertToBytes

class ActivatorParserV5(mtu: Int): BaseParserV5(mtu) {

    /**
     * Only the base frame fields are read, because the reply carries no fields of its own.
     */
    override fun parse(data: ByteArray): ActivatorParserV5 {
        super.parse(data)
        return this
    }

    fun pack(
        ssid: String,
        bssid: String,
        password: String,
        sn: UInt,
        ntp: UInt,
        needBind: Boolean
    ): BaseParserV5 {
        val cmd = DeviceCommandConstantV5.CONFIG_WIFI_REQ.commandCode
        val ssidData = ssid.toByteArray()
        val bssidData = bssid.toByteArray()
        // The append string joins the password before its length is taken, so the password length
        // counts it.
        val (appendString, appendBytes) = getWifiConfigAppendData(needBind)
        val passwordWithAppend = password + appendString
        val passwordData = passwordWithAppend.toByteArray()

        // Each length is a single byte counting UTF-8 bytes. Values above 255 wrap, so 300 bytes
        // gives a length of 44.
        val ssidLen = ByteArray(1) {
            ssidData.size.toByte()
        }
        val bssidLen = ByteArray(1) {
            bssidData.size.toByte()
        }
        val passwordLen = ByteArray(1) {
            passwordData.size.toByte()
        }

        var payloadData = ByteArray(0)
        // Layout: the ntp bytes, then the length and bytes of the SSID, the BSSID and the
        // password, then the append bytes.
        payloadData += ntp.convertToBytes()
        payloadData += ssidLen + ssidData + bssidLen + bssidData + passwordLen + passwordData
        payloadData += appendBytes
        return pack(cmd.toByte(), sn, payloadData)
    }

}
