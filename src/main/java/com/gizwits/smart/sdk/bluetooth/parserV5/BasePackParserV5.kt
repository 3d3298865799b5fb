/*
 * Reassembles one V5 message from several BLE frames. push decodes each frame with BaseParserV5
 * and appends its payload while command and frame count match and seq rises by exactly one. A
 * frame that breaks the sequence resets all state and is tried once more as a fresh start. rawData
 * then repacks the joined payload as a single frame.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

internal class BasePackParserV5 {
    var cmd: Int? = null
    var payload: ByteArray = ByteArray(0)
    var isDone: Boolean = false
    /**
     * Starting at -1 means the first accepted frame must have seq 0.
     */
    var currentSeq: Int = -1
    var frames: Int? = null
    var sn: UInt? = null

    internal val rawData: ByteArray get() {
        if (sn == null || cmd == null || payload.isEmpty() || frames == null) return ByteArray(0)
        // Empty while any header field is unset or no payload has been joined.
        return BaseParserV5().packUnit(sn!!.toByte(), cmd!!.toByte(), payload, 1, frames!!)
    }

    // isRetry 是否重试
    fun push(data: ByteArray, isRetry: Boolean? = false): BasePackParserV5 {
        val parseData: BaseParserV5 = BaseParserV5().parse(data)
        if (!parseData.isLegal) return this
        if (frames == null) frames = parseData.frames
        if (cmd == null) cmd = parseData.cmd
        if (sn == null) sn = parseData.sn
        // Example with frames = 2: seqs 0, 1, 2 are accepted and isDone turns true at seq 2; sn is
        // not compared.
        if (cmd == parseData.cmd && frames == parseData.frames && parseData.seq - currentSeq == 1) {
            // 合并后续的包
            payload += parseData.payload
            currentSeq = parseData.seq
            if (currentSeq >= frames!!) isDone = true
            return this
        }
        // E.g. a new seq 0 arriving after seq 1 restarts assembly with that frame; a frame with
        // seq above 0 fails the retry as well and leaves the state cleared.
        clean()
        // 防止死循环，递归限制1次
        if (isRetry == true) return this
        return push(data, true)
    }

    fun clean() {
        cmd = null
        payload = ByteArray(0)
        isDone = false
        currentSeq = -1
        frames = null
        sn = null
    }
}
