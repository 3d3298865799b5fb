/*
 * Decodes the V2 status byte into GizBleV2Status and builds the extended Wi-Fi configuration
 * payload. The payload is a fixed 4-byte header, then the body size in variable-length encoding,
 * then the body.
 */
package com.gizwits.smart.sdk.bluetooth

/**
 * A clear bit 0 means configured and a clear bit 1 means authentication is required; a set bit 3
 * means 5G support. Example: 0x08 decodes as configured, requires authentication and supports 5G.
 */
internal fun decodeGizBleV2Status(value: Byte): GizBleV2Status {
    val bits = value.toInt() and 0xFF
    return GizBleV2Status(
        configured = bits and 0x01 == 0,
        requiresAuthentication = (bits shr 1) and 0x01 == 0,
        supports5GConfig = (bits shr 3) and 0x01 == 1,
    )
}

internal fun packV2ExtendedConfig(
    ssid: String,
    bssid: String,
    password: String,
    timestampSeconds: UInt,
): ByteArray {
    val ssidBytes = ssid.toByteArray(Charsets.UTF_8)
    val bssidBytes = bssid.toByteArray(Charsets.UTF_8)
    val passwordBytes = password.toByteArray(Charsets.UTF_8)
    // Each field's length goes into a single byte, so each field may be at most 255 UTF-8 bytes;
    // longer input throws IllegalArgumentException.
    require(ssidBytes.size <= 0xFF)
    require(bssidBytes.size <= 0xFF)
    require(passwordBytes.size <= 0xFF)

    // The body is 00 01 00, then the 4-byte timestamp, then SSID, BSSID and password, each
    // preceded by its length byte.
    val commandToEnd = mutableListOf<Byte>()
    commandToEnd += 0
    commandToEnd += 1
    commandToEnd += 0
    commandToEnd += timestampSeconds.toBigEndianBytes()
    commandToEnd += ssidBytes.size.toByte()
    commandToEnd += ssidBytes.toList()
    commandToEnd += bssidBytes.size.toByte()
    commandToEnd += bssidBytes.toList()
    commandToEnd += passwordBytes.size.toByte()
    commandToEnd += passwordBytes.toList()

    val rawPayload = byteArrayOf(0, 0, 0, 0x03)
    // Example: SSID "ab", an empty BSSID and password "x" give a body of 3+4+1+2+1+0+1+1 = 13
    // bytes, so a single size byte 0x0D follows the header.
    return rawPayload + encodeVariableLength(commandToEnd.size) + commandToEnd.toByteArray()
}

/**
 * Each output byte holds 7 bits, lowest group first, with the high bit set while more bytes
 * follow. Example: 200 encodes as C8 01, and 0 encodes as a single 00.
 */
private fun encodeVariableLength(value: Int): ByteArray {
    var remaining = value
    val encoded = mutableListOf<Byte>()
    do {
        var byte = remaining and 0x7F
        remaining = remaining ushr 7
        if (remaining > 0) {
            byte = byte or 0x80
        }
        encoded += byte.toByte()
    } while (remaining > 0)
    return encoded.toByteArray()
}

/**
 * The most significant byte comes first, so 0x01020304 becomes 01 02 03 04.
 */
private fun UInt.toBigEndianBytes(): List<Byte> {
    return listOf(
        (this shr 24).toByte(),
        (this shr 16).toByte(),
        (this shr 8).toByte(),
        toByte(),
    )
}

internal const val V2_EXTENDED_CONFIG_REQUEST_COMMAND = 0x0100
internal const val V2_EXTENDED_CONFIG_RESPONSE_COMMAND = 0x0101
internal const val V2_EXTENDED_CONFIG_EVENT_COMMAND = 0x0A
