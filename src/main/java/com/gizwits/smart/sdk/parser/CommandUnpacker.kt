/*
 * Reads byte commands field by field, the counterpart of CommandPacker. Each call consumes its
 * field from the front at once and hands the value to its callback, so the fields come in call
 * order: CommandUnpacker(bytes).unpackAsInt(1) { a = it }.unpackAsInt(2) { b = it }. A field that
 * does not fit throws GizParseException.
 */
package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.exception.GizParseException

class CommandUnpacker(private var bytes: ByteArray) {

    fun unpackEqualBytes(src: ByteArray): CommandUnpacker = unpack(UnpackEqualBytesLambda(src))

    /**
     * An unsigned big-endian integer of size bytes.
     */
    fun unpackAsInt(size: Int, onUnpack: (Int) -> Unit = {}): CommandUnpacker = unpack {
        if (it.size < size) {
            throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        onUnpack(it.take(size).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) })
        it.copyOfRange(size, it.size)
    }

    /**
     * A variable-length integer of at most maxSize bytes, as CommandPacker.packMutableLength writes
     * it: 7 bits a byte, low group first, high bit set while more bytes follow.
     */
    fun unpackAsMutableLength(maxSize: Int, onUnpack: (Int) -> Unit = {}): CommandUnpacker = unpack {
        var length = 0
        var count = 0
        do {
            if (count >= maxSize || count >= it.size) {
                throw GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
            }
            val current = it[count].toInt()
            length = length or ((current and 0x7F) shl (7 * count))
            count++
        } while (current and 0x80 != 0)
        onUnpack(length)
        it.copyOfRange(count, it.size)
    }

    fun unpackAsString(size: Int, onUnpack: (String) -> Unit): CommandUnpacker =
        unpack(UnpackAsStringLambda(size, onUnpack))

    fun unpackAsStringUntilNull(maxSize: Int, onUnpack: (String) -> Unit): CommandUnpacker =
        unpack(UnpackAsStringUntilNullLambda(maxSize, onUnpack))

    /**
     * A string behind its byte count, as CommandPacker.packMutableString writes it.
     */
    fun unpackAsMutableString(sizeOfLength: Int, onUnpack: (String) -> Unit): CommandUnpacker {
        var size = 0
        return unpackAsInt(sizeOfLength) { size = it }.unpackAsString(size, onUnpack)
    }

    /**
     * Everything not yet consumed.
     */
    fun unpackRest(onUnpack: (ByteArray) -> Unit): CommandUnpacker = unpack {
        onUnpack(it)
        ByteArray(0)
    }

    private fun unpack(step: (ByteArray) -> ByteArray): CommandUnpacker {
        bytes = step(bytes)
        return this
    }
}
