/*
 * Builds a seven-byte command: sequence byte, hue as big-endian high and low bytes, fixed
 * saturation 100, brightness v, then zero channel and store bytes. Only the low 16 bits of h
 * survive, e.g. 300 becomes 0x01, 0x2C.
 */
package com.gizwits.smart.sdk.light

class MusicalRhythmParse {

    /**
     * 封包
     * 第1个字节： 时序
     * 第2个字节为色相H值高8位
     * 第3个字节为色相H值低8位
     * 第4个字节为饱和度S（100）
     * 第5个字节为亮度
     * 第6个字节为频道
     * 第7个字节为szon存储项
     */
    fun pack(h: UInt, v: Byte, time: Byte): ByteArray {
        val hHigh = ((h shr 8) and 0xFFu).toByte()
        val hLow = (h and 0xFFu).toByte()
        val s: Byte = 100
        val channel: Byte = 0
        val store: Byte = 0
        val cmdRaw: List<Byte> = listOf(
            time,
            hHigh,
            hLow,
            s,
            v,
            channel,
            store
        )

        return cmdRaw.toByteArray()
    }
}
