package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.extend.hexToByteArray
import com.gizwits.smart.sdk.extend.toHexString

/**
 * Reads the frame every channel shares: 00 00 00 03 | length (varint: 7 bits a byte, low group
 * first, high bit = more follows, at most 4 bytes; counts the bytes after it) | flag (1) | cmd (2,
 * big-endian) | content. A chunk too short for all of it keeps what it has (isMatchHeader, len).
 * Subclasses decode content in parse() and put the frame they build into packRawData.
 */
open class BaseParser {
    open var cmd: Int = 0

    var isMatchHeader: Boolean = false

    var len: Int = 0

    var lenByteCount: Int = 0

    var content: List<Byte> = emptyList()

    var packRawData: ByteArray = ByteArray(0)

    open fun parse(data: ByteArray): BaseParser {
        isMatchHeader = data.size >= 4 && data.copyOf(4).contentEquals(HEADER)
        if (!isMatchHeader) return this
        len = 0
        lenByteCount = 0
        do {
            val lengthByte = data.getOrNull(4 + lenByteCount)?.toInt() ?: return this
            len = len or ((lengthByte and 0x7F) shl (7 * lenByteCount))
            lenByteCount++
        } while (lengthByte and 0x80 != 0 && lenByteCount < 4)
        val start = 4 + lenByteCount
        if (data.size >= start + 3) {
            cmd = bytesToInt(data.slice(start + 1..start + 2))
            content = data.slice(start + 3 until minOf(data.size, start + len))
        }
        return this
    }

    fun toBytes(): ByteArray = packRawData

    /**
     * A 2-byte big-endian length at index, then that many bytes of text; returns the text and the
     * index after it.
     */
    fun parseLenStringFormat(index: Int, decodeType: DecodeType): Pair<String, Int> {
        val size = bytesToInt(content.subList(index, index + 2))
        val bytes = content.subList(index + 2, index + 2 + size).toByteArray()
        val text = when (decodeType) {
            DecodeType.ASCII -> String(bytes, Charsets.US_ASCII)
        }
        return Pair(text, index + 2 + size)
    }

    fun bytesToInt(bytes: List<Byte>): Int = bytes.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

    fun bytesToLong(bytes: List<Byte>): Long = bytes.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    fun ByteArray.bytesToHexString(): String = toHexString()

    fun String.hexStringToByteArray(): ByteArray = hexToByteArray()

    /**
     * Pads value with leading zeros to length characters: ("a", 4) gives "000a".
     */
    fun fillString(value: String, length: Int): String = value.padStart(length, '0')

    /**
     * CRC-16/MODBUS (reflected polynomial 0xA001, initial 0xFFFF), low byte first.
     */
    fun crc16modbus(data: ByteArray): ByteArray {
        var crc = 0xFFFF
        data.forEach { byte ->
            crc = crc xor (byte.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        }
        return byteArrayOf(crc.toByte(), (crc ushr 8).toByte())
    }

    /**
     * The frame length field for bytes: their count as a varint, e.g. 300 gives [0xAC, 0x02].
     */
    fun getVariableLength(bytes: List<Byte>): List<Byte> {
        var length = bytes.size
        val lengthBytes = mutableListOf<Byte>()
        do {
            lengthBytes += ((length and 0x7F) or (if (length > 0x7F) 0x80 else 0)).toByte()
            length = length ushr 7
        } while (length > 0)
        return lengthBytes
    }

    companion object {
        private val HEADER = byteArrayOf(0x00, 0x00, 0x00, 0x03)
    }
}
