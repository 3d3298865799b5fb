/*
 * Builds byte commands from a chain of packers, each linked to the one it was made from. Packing
 * runs from the last packer back to the companion root, and each step prepends its field, so the
 * output follows call order: CommandPacker.packInt(1, 1).packBytes(2).pack() gives [1, 2].
 */
package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.exception.GizParseException
import kotlin.experimental.or
import kotlin.math.min

abstract class CommandPacker {

    private lateinit var outerPacker: CommandPacker

    protected abstract fun onPack(bytes: ByteArray): ByteArray

    protected open fun dispatchPacker(bytes: ByteArray): ByteArray {
        // Prepends this step's field to the bytes from later calls, then hands the result outward
        // toward the root.
        return outerPacker.dispatchPacker(onPack(bytes))
    }

    fun packMutableLength(): CommandPacker {
        // Prepends the length as a variable-length integer: 7 bits per byte, high bit set while more bytes follow
        return beforeCommandPacker { bytes ->
            var length = bytes.size
            var lengthBytes = ByteArray(0)
            // For 300 bytes, the low seven bits 0x2C plus the continuation bit make 0xAC, then 2
            // follows, so the prefix is [0xAC, 0x02].
            do {
                var currentByte: Byte = (length and 0x7F).toByte()
                length = length ushr 7

                if (length > 0) {
                    currentByte = currentByte or 0x80.toByte()
                }

                lengthBytes += currentByte
            } while (length > 0)
            lengthBytes + bytes
        }
    }

    fun packBytes(vararg bytes: Byte): CommandPacker {
        return beforeCommandPacker {
            bytes + it
        }
    }

    fun packInt(value: Int, size: Int = 4): CommandPacker {
        // Prepends the value big-endian in a buffer of the given size
        return beforeCommandPacker { bytes ->
            if (size < 0) {
                throw GizParseException.GIZ_SDK_JSON_PARSE_FAILED
            }
            if (size == 0) {
                return@beforeCommandPacker bytes
            }
            val buffer = ByteArray(size)

            // Bytes beyond the four of an Int stay zero at the front, and smaller sizes drop high
            // bytes: packInt(258, 2) gives [0x01, 0x02].
            val min = min(size, Int.SIZE_BYTES)
            for (i in 0 until min) {
                buffer[buffer.size - i - 1] = (value ushr (i * 8)).toByte()
            }
            return@beforeCommandPacker buffer + bytes
        }
    }

    fun packMutableString(sizeOfLength: Int, value: String): CommandPacker {
        val valueBytes = value.toByteArray()
        // The string's UTF-8 byte count comes first, in sizeOfLength bytes, followed by the bytes
        // themselves.
        return packInt(valueBytes.size, sizeOfLength).packBytes(*valueBytes)
    }

    fun pack(): ByteArray {
        return dispatchPacker(ByteArray(0))
    }

    fun after(packer: CommandPacker): CommandPacker {
        this.outerPacker = packer
        return this
    }

    private fun beforeCommandPacker(packAction: (ByteArray) -> ByteArray): CommandPacker {
        return object : CommandPacker() {
            override fun onPack(bytes: ByteArray): ByteArray {
                return packAction(bytes)
            }
        }.after(this)
    }

    companion object : CommandPacker() {

        override fun onPack(bytes: ByteArray): ByteArray {
            return bytes
        }

        /**
         * The root ends the chain and returns the fully packed bytes unchanged.
         */
        override fun dispatchPacker(bytes: ByteArray): ByteArray {
            return this.onPack(bytes)
        }
    }
}
