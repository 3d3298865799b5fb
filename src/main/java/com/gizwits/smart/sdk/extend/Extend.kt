package com.gizwits.smart.sdk.extend

import com.google.gson.JsonObject
import java.io.File
import java.security.MessageDigest
import java.util.zip.CRC32

/**
 * Lowercase hex, two digits a byte, no separators: [0x0A, 0xFF] gives "0aff".
 */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

/**
 * Two hex digits a byte, either case: "0aFF" gives [0x0A, 0xFF].
 */
fun String.hexToByteArray(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

fun md5(text: String): String = MessageDigest.getInstance("MD5").digest(text.toByteArray()).toHexString()

fun String.sha256(): String = MessageDigest.getInstance("SHA-256").digest(toByteArray()).toHexString()

/**
 * Keeps the first half and masks the rest: "abcdef" gives "abc***".
 */
fun String.maskHalfString(): String = take(length / 2) + "*".repeat(length - length / 2)

/**
 * Plain values for data point writes: JSON booleans, numbers and strings become Boolean, Number
 * and String, JSON null becomes null.
 */
fun JsonObject.toPairs(): Array<Pair<String, Any?>> = entrySet().map { (key, value) ->
    key to value.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let {
        if (it.isBoolean) it.asBoolean else if (it.isNumber) it.asNumber else it.asString
    }
}.toTypedArray()

/**
 * CRC32 of the whole file, four bytes big-endian.
 */
fun File.calculateCRC32(): ByteArray = CRC32().apply { update(readBytes()) }.value.toUInt().convertToBytes()

/**
 * MD5 of the first len bytes of the file (16 bytes).
 */
fun File.getMd5(len: Long): ByteArray = MessageDigest.getInstance("MD5").digest(readBytes().copyOf(len.toInt()))

/**
 * Four bytes big-endian: 0x01020304u gives [1, 2, 3, 4].
 */
fun UInt.convertToBytes(): ByteArray = ByteArray(4) { (this shr (24 - it * 8)).toByte() }

/**
 * The byte read as unsigned: 0xFF gives 255u, not a sign-extended value.
 */
fun Byte.toRealUInt(): UInt = toUByte().toUInt()
