/*
 * Checks the byte layout that the OTA parsers pack and parse by comparing packed frames with hex
 * strings and parsing hand-written replies. hex drops spaces and turns each pair into a byte, and
 * toHex renders bytes as lowercase pairs, so expected frames can be written with spaces between
 * fields. In V2 frames the byte after 00000003 counts the flag, the 2-byte command and the
 * payload. V5 frames put the payload length in their fourth byte.
 */
package com.gizwits.smart.sdk.bluetooth

import com.gizwits.smart.sdk.bluetooth.parserV5.CheckDeviceOtaStateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTAComplateV5
import com.gizwits.smart.sdk.bluetooth.parserV5.OTADataV5
import com.gizwits.smart.sdk.exception.GizOTAException
import com.gizwits.smart.sdk.ota.GizOTAFirmwareType
import com.gizwits.smart.sdk.parser.ota.AwaitNotiParser
import com.gizwits.smart.sdk.parser.ota.CheckCanOTAParser
import com.gizwits.smart.sdk.parser.ota.OTADataParser
import com.gizwits.smart.sdk.parser.ota.OtaCompleteParser
import com.gizwits.smart.sdk.parser.ota.PreOTAParser
import com.gizwits.smart.sdk.parser.ota.ResetPositionParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * The frames of the OTA parsers the Bluetooth upgrade uses, byte by byte: V2 (00 00 00 03 | length
 * | flag | cmd (2) | payload, replies cmd + 1) and V5 ([sn][cmd][seq | last seq << 4][length]).
 */
class OtaFramesTest {
    private fun hex(text: String) = text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    @Test
    fun v2OtaRequestsAndReplies() {
        // Length 04 is flag 1 + command 2 + the type byte 1.
        assertEquals("00000003 04 00 0041 02".replace(" ", ""), CheckCanOTAParser().pack(GizOTAFirmwareType.MCU).toBytes().toHex())
        CheckCanOTAParser().parse(hex("00000003 06 00 0042 01 00 05")).run {
            assertEquals(listOf(GizOTAFirmwareType.Module, 0, 5), listOf(type, state, version))
        }

        // [pk length][pk][soft version, 8 characters][md5 16][file length 4][crc32 4]
        val md5 = ByteArray(16) { it.toByte() }
        // Length 0x26 = 38: flag and command 3, pk length 1, "pk" 2, version 8, md5 16, file
        // length 4, crc32 4. The file length 70000 is 0x00011170.
        assertEquals("00000003 26 00 0043 02 706b 3030303030312e30 ${md5.toHex()} 00011170 01020304".replace(" ", ""),
            PreOTAParser().pack("pk", "1.0", md5, 70000, hex("01020304")).toBytes().toHex())
        // [state][bytes the module holds 4][their crc32 4][largest package 2]
        PreOTAParser().parse(hex("00000003 0e 00 0044 00 00000100 0a0b0c0d 0080")).run {
            assertEquals(listOf(PreOTAParser.State.SUCCESS, 256L, "0a0b0c0d", 128), listOf(state, processedLen, processedCrc32, packageMaxLen))
        }
        // A state byte of 02 maps to the version-too-low error instead of a state.
        assertSame(GizOTAException.GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW, PreOTAParser().parse(hex("00000003 0e 00 0044 02 00000000 00000000 0080")).error)

        // 4096 is 0x00001000, and the length is 3 + 4 = 7.
        assertEquals("00000003 07 00 0045 00001000".replace(" ", ""), ResetPositionParser().pack(4096).toBytes().toHex())

        // [package 2][length 2][CRC-16/MODBUS, low byte first][data] -> [package 2][state]
        assertEquals("00000003 0b 00 0047 000a 0002 81e1 0102".replace(" ", ""), OTADataParser().pack(hex("0102"), 10).toBytes().toHex())
        OTADataParser().parse(hex("00000003 06 00 0048 000a 04")).run {
            assertEquals(10 to OTADataParser.State.WAITING_TO_SEND, packageNum to state)
        }

        assertEquals("00000003 03 00 0049".replace(" ", ""), OtaCompleteParser().pack().toBytes().toHex())
        OtaCompleteParser().parse(hex("00000003 04 00 0050 02")).run {
            assertEquals(OtaCompleteParser.State.CRC_FAILURE, state)
            assertSame(GizOTAException.GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR, error)
        }
        assertEquals(0, AwaitNotiParser().parse(hex("00000003 04 00 0052 00")).state)
    }

    @Test
    fun v5OtaRequestsAndReplies() {
        // [type 0 module / 1 MCU][version 4][length 4][crc32 4][0]
        val start = CheckDeviceOtaStateV5(255).pack(3u, GizOTAFirmwareType.MCU, "1.1.1", 3000u, hex("0a0b0c0d")).byteArray.single()
        // Length 0x0e = 14: type 1, version 4, length 4, crc32 4, and the trailing 0. 3000 is
        // 0x0bb8, and 1.1.1 packs as 01 01 0001.
        assertEquals("03 22 00 0e 01 01010001 00000bb8 0a0b0c0d 00".replace(" ", ""), start.toHex())
        // [allowed][bytes the module holds 4][packages per batch - 1]
        CheckDeviceOtaStateV5(255).parse(hex("03 23 00 06 01 00000200 03")).run {
            // The last byte 03 gives 4 packages per batch, and 0x200 gives 512 bytes held.
            assertEquals(listOf(true, 512u, 4u), listOf(allowUpgrade, lastTransferBytes, numTransmitPackages))
        }

        // [(packages - 1) << 4 | index][data padded to 128] -> [the same byte][bytes received 4]
        val data = OTADataV5(255).pack(4u, 1, 4, hex("aabb")).byteArray.single()
        // Packages 4 and index 1 give (4 - 1) << 4 | 1 = 0x31. Length 0x81 = 129 is that byte plus
        // 128 data bytes, zero-padded after aabb.
        assertEquals("04 2f 00 81 31 aabb".replace(" ", "") + "00".repeat(126), data.toHex())
        assertEquals(512u, OTADataV5(255).parse(hex("04 24 00 05 31 00000200")).receivedDataLength)

        assertEquals("05 25 00 01 01".replace(" ", ""), OTAComplateV5(255).pack(5u).byteArray.single().toHex())
        OTAComplateV5(255).parse(hex("05 26 00 01 02")).run {
            assertEquals(false, isSuccess)
            assertSame(GizOTAException.GIZ_SDK_OTA_FIRMWARE_CRC32_ERROR, error)
        }
    }

    @Test
    fun v5UpgradeStartCarriesTheFirmwaresVersion() {
        val start = CheckDeviceOtaStateV5(255).pack(3u, GizOTAFirmwareType.Module, "2.3.258", 3000u, hex("0a0b0c0d")).byteArray.single()
        // Patch 258 takes two bytes, 0102, after major 02 and minor 03.
        assertEquals("03 22 00 0e 00 02030102 00000bb8 0a0b0c0d 00".replace(" ", ""), start.toHex())
    }

    /**
     * 0x33 = (4 - 1) << 4 | 3, so the frame index read is 3.
     */
    @Test
    fun v5DataAcknowledgementGivesTheFrameIndex() {
        // [(packages - 1) << 4 | index]: the last of four.
        assertEquals(3u, OTADataV5(255).parse(hex("04 24 00 05 33 00000200")).frameNumber)
    }
}
