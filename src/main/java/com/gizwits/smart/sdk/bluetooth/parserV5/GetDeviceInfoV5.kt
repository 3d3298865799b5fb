/*
 * Requests device information with an empty frame and reads the reply as type-length-value items
 * into the version and product key fields. The fields carry Gson names, so the parsed object can
 * be serialized directly.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.google.gson.annotations.SerializedName

class GetDeviceInfoV5(mtu: Int) : BaseParserV5(mtu), DeviceInfoData {
    @Transient
    override var cmd: Int = 255


    @SerializedName("moduleHardVersion")
    override var moduleHardVersion: String? = null
    @SerializedName("moduleSoftVersion")
    override var moduleSoftVersion: String? = null
    @SerializedName("mcuHardVersion")
    override var mcuHardVersion: String? = null
    @SerializedName("mcuSoftVersion")
    override var mcuSoftVersion: String? = null
    @SerializedName("protocolVersion")
    override var protocolVersion: String? = null
    @SerializedName("serialPortProtocolVersion")
    override var serialPortProtocolVersion: String? = null
    @SerializedName("reserve1")
    override var reserve1: String? = null
    @SerializedName("reserve2")
    override var reserve2: String? = null
    @SerializedName("productKey")
    override var productKey: String? = null
    @SerializedName("hardwareInfo")
    override var hardwareInfo: String? = null

    override fun parse(data: ByteArray): GetDeviceInfoV5 {
        var offset = 0
        super.parse(data)
        var type: Int
        var length = 0
        // 每项为 类型(1字节) + 长度(1字节) + 内容
        while (offset + 1 < payload.size) {
            type = payload[offset].toInt()
            // The length is unsigned, so it ranges from 0 to 255.
            length = payload[++offset].toInt() and 0xFF
            // If an item claims more bytes than remain, parsing stops and the fields set so far
            // are kept. For 01 03 'a' 'b' 'c', offset moves to 2, part covers 2 to 5 and gives
            // "abc", and the next item starts at offset 5.
            if (++offset + length > payload.size) {
                break
            }
            val part = payload.sliceArray(offset until offset + length)
            // Unknown types are skipped by their length. reserve1, reserve2 and hardwareInfo are
            // never filled here.
            when (type) {
                0x01 -> {
                    // 透传协议版本号
                    serialPortProtocolVersion = part.decodeToString()
                }

                0x02 -> {
                    // 模块接入协议版本号
                    protocolVersion = part.decodeToString()
                }

                0x03 -> {
                    // 模块硬件版本号
                    moduleHardVersion = part.decodeToString()
                }

                0x04 -> {
                    // 模块软件版本号
                    moduleSoftVersion = part.decodeToString()
                }

                0x05 -> {
                    // MCU硬件版本号
                    mcuHardVersion = part.decodeToString()
                }

                0x06 -> {
                    // MCU软件版本号
                    mcuSoftVersion = part.decodeToString()
                }

                0x07 -> {
                    // 模块产品key
                    productKey = part.decodeToString()
                }
            }
            offset += length
        }
        return this
    }

    fun pack(sn: UInt): BaseParserV5 {
        // The request uses command 126 with an empty payload, not the cmd value.
        val packCmd = 126
        return pack(packCmd.toByte(), sn, ByteArray(0))
    }

}
