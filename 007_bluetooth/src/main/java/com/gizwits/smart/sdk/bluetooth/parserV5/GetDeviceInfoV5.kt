/*
 * Decodes a device information reply into version and product strings that Gson can serialize, and
 * builds the matching request. parse first lets BaseParserV5 split the frame, then walks its
 * payload as tag-length-value entries, while pack sends an empty payload with command code 0x7e.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.core.data.model.DeviceInfoData
import com.google.gson.annotations.SerializedName

class GetDeviceInfoV5(mtu: Int): BaseParserV5(mtu), DeviceInfoData {

    // 模组的硬件版本
    @SerializedName("moduleHardVersion")
    var moduleHardVersion: String? = null

    // 模组的软件版本
    @SerializedName("moduleSoftVersion")
    var moduleSoftVersion: String? = null

    // mcu硬件版本
    @SerializedName("mcuHardVersion")
    var mcuHardVersion: String? = null

    // mcu软件版本
    @SerializedName("mcuSoftVersion")
    var mcuSoftVersion: String? = null

    // 模组控制协议版本
    @SerializedName("protocolVersion")
    var protocolVersion: String? = null

    // 串口协议版本
    @SerializedName("serialPortProtocolVersion")
    var serialPortProtocolVersion: String? = null

    @SerializedName("reserve1")
    var reserve1: String? = null

    @SerializedName("reserve2")
    var reserve2: String? = null

    @SerializedName("productKey")
    var productKey: String? = null

    @SerializedName("hardwareInfo")
    var hardwareInfo: String? = null


    /**
     * Marked transient so Gson leaves the command code out of the serialized device info.
     */
    @Transient
    override var cmd: Int = 0xFF


    override fun parse(data: ByteArray): GetDeviceInfoV5 {
        super.parse(data)

        // Payload is a sequence of [tag][length][value] entries
        var index = 0
        // Needs at least a tag byte and a length byte, so a single trailing byte ends the loop.
        // Example: payload 07 02 41 42 sets productKey to "AB" and moves index to 4.
        while (index + 1 < payload.size){
            val tag = payload[index].toInt()
            val len = payload[index+1].toInt() and 0xFF
            // A length that runs past the end of the payload stops parsing and keeps the fields
            // already set.
            if (index + 2 + len > payload.size) break
            val data = payload.sliceArray(index+2 until index+2+len)
            // Unknown tags are skipped, and a repeated tag overwrites the earlier value; reserve1,
            // reserve2 and hardwareInfo are never set here.
            when(tag){
                0x01 -> this.serialPortProtocolVersion = data.decodeToString()
                0x02 -> this.protocolVersion = data.decodeToString()
                0x03 -> this.moduleHardVersion = data.decodeToString()
                0x04 -> this.moduleSoftVersion = data.decodeToString()
                0x05 -> this.mcuHardVersion = data.decodeToString()
                0x06 -> this.mcuSoftVersion = data.decodeToString()
                0x07 -> this.productKey = data.decodeToString()
            }
            index += len+2
        }
        return this
    }

    fun pack(sn:UInt): BaseParserV5 {
        val packCmd:Int = 0x7e
        return super.pack(packCmd.toByte(),sn,byteArrayOf())
    }

}
