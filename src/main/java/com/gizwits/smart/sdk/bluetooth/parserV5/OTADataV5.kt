/*
 * Sends firmware chunks and reads the device's acknowledgement. pack prefixes each chunk with a
 * frame byte and pads it, and parse unpacks the same byte and a received data length.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.extend.toRealUInt
import kotlin.experimental.or

class OTADataV5(mtu:Int): BaseParserV5(mtu)  {

    override var cmd: Int = 0x002F

    var frameNumber: UInt = 0u

    var totalFrames: UInt = 0u

    var receivedDataLength: UInt = 0u

    override fun parse(data: ByteArray): OTADataV5 {
        // Frames shorter than six bytes leave every field unchanged.
        if(data.size < 6)return this
        super.parse(data)
        frameNumber = payload[0].toRealUInt() and 0x0Fu
        totalFrames = payload[0].toRealUInt() shr 4
        // This is a big-endian length taken from payload bytes 1 to 4, so 00 00 01 00 gives 256.
        receivedDataLength = (payload[1].toRealUInt() shl 24) or (payload[2].toRealUInt() shl 16) or
                (payload[3].toRealUInt() shl 8) or payload[4].toRealUInt()
        return this
    }

    fun pack(sn: UInt,frameIndex: Int,totalFrameLen: Int,payloadData: ByteArray): BaseParserV5 {
        val data = createPayloadData(frameIndex,totalFrameLen,payloadData)
        return super.pack(cmd.toByte(),sn,data)
    }

    // High nibble: total frames - 1, low nibble: frame index; payload padded to 128 bytes
    private fun createPayloadData(frameIndex: Int, totalFrameLen: Int, payload: ByteArray): ByteArray {
        var dataFrameParam = 0x00.toByte()
        // Only four bits of each value are kept, so values wrap. frameIndex 2 of totalFrameLen 3
        // gives 0x22, and frameIndex 17 is sent as 1.
        dataFrameParam = dataFrameParam or ((totalFrameLen - 1 and 0x0F)  shl 4).toByte()
        dataFrameParam = dataFrameParam or ((frameIndex and 0x0F) shl 0).toByte()

        var paddedPayload = payload.toMutableList()
        // Shorter chunks are zero-filled, and longer ones are kept whole, so the result is one
        // frame byte plus at least 128 bytes.
        while (paddedPayload.size < 128) {
            paddedPayload.add(0x00)
        }
        return byteArrayOf(dataFrameParam)+paddedPayload.toByteArray()
    }

}
