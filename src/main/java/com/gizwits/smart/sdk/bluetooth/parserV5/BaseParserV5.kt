/*
 * Encodes and decodes V5 BLE frames: a 4-byte header followed by payload. Byte 0 holds sn in its
 * low 5 bits and ver from mask 0x30. Byte 1 holds cmd in 7 bits, byte 2 holds seq in the low
 * nibble and frames in the high nibble, and byte 3 holds the payload length. pack splits a payload
 * into chunks of mtu - 4 bytes and builds one frame per chunk with packUnit, keeping them in
 * rowData for byteArray. Subclasses override cmd and parse to read their own payload.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

import com.gizwits.smart.sdk.extend.toRealUInt

open class BaseParserV5 (@Transient var mtu: Int = 256) {
    @Transient var sn: UInt = 0u
    @Transient var ver: Int = 0
    @Transient open var cmd: Int = 0
    @Transient var seq: Int = 0
    @Transient var frames: Int = 0
    @Transient var frameLength: Int = 0
    @Transient var payload: ByteArray = ByteArray(0)
    @Transient var isLegal: Boolean = false
    @Transient var rowData: List<ByteArray> = emptyList()

    open fun parse(data: ByteArray): BaseParserV5 {
        // Shorter input leaves isLegal false, so BasePackParserV5 drops it.
        if (data.size < 4) return this
        try {
            sn = data[0].toRealUInt() and 0x1Fu
            ver = (data[0].toInt() and 0x30) shr 4
            cmd = data[1].toInt() and 0x7F
            seq = (data[2].toInt() and 0x0F)
            frames = (data[2].toInt() and 0xF0) shr 4
            frameLength = data[3].toInt()
            // The payload is every byte after the header; frameLength is stored but not used to
            // trim it.
            payload = data.copyOfRange(4, data.size)
        }catch (_:Exception){}
        // Any input of 4 or more bytes is marked legal.
        isLegal = true
        return this

    }

    /**
     * E.g. 10 bytes with chunkSize 4 give chunks of 4, 4 and 2; an empty array gives an empty
     * list, and chunkSize must be positive or step throws.
     */
    internal fun chunkArray(array: ByteArray, chunkSize: Int): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        for (i in array.indices step chunkSize) {
            val endIndex = minOf(i + chunkSize, array.size)
            val chunk = array.copyOfRange(i, endIndex)
            result.add(chunk)
        }
        return result
    }

    /**
     * Values keep only their low nibble, e.g. seq 2 and frames 3 give 0x32.
     */
    private fun combineSeq(seq: Int, frames: Int): Byte {
        val seqBits = (seq and 0x0F)
        val framesBits = ((frames and 0x0F) shl 4)
        return (seqBits or framesBits).toByte()
    }

    internal fun packUnit(
        sn: Byte,
        cmd: Byte,
        payload: ByteArray,
        seq: Int,
        frames: Int,
    ): ByteArray {
        // toByte keeps only the low 8 bits of the length.
        val len = payload.size
        val data: ByteArray = byteArrayOf()
        return data + sn +
                cmd +
                byteArrayOf(combineSeq(seq = seq, frames = frames)) +
                len.toByte() + payload
    }

    internal fun pack(cmd: Byte, sn: UInt, payload: ByteArray): BaseParserV5 {
        this.sn = sn
        this.cmd = cmd.toInt()
        // With the default mtu of 256 each frame carries at most 252 payload bytes.
        val canUsePayloadLen = mtu - 4

        val datas: MutableList<ByteArray> = mutableListOf()

        val chunkData = chunkArray(payload, canUsePayloadLen)

        // Only the low 8 bits of sn are sent, and parse reads back just 5 of them.
        val snUInt8 = sn.toByte()
        // frames is the index of the last chunk, so the final frame has seq == frames, which is
        // what BasePackParserV5 treats as done; an empty payload yields no frames.
        chunkData.forEachIndexed { index, item ->
            datas.add(packUnit(snUInt8, cmd, payload = item, seq = index, frames = chunkData.size - 1))
        }

        rowData = datas
        return this
    }

    internal val byteArray: List<ByteArray>
        get() = rowData

}
