package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.TestHost.DATA_POINT_CONFIG
import com.gizwits.smart.sdk.core.module.model.BindDeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.DiscoveryDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.LoginDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.ReadDeviceInfoResponseCommand
import com.gizwits.smart.sdk.exception.GizParseException
import com.gizwits.smart.sdk.extend.hexToByteArray
import com.gizwits.smart.sdk.extend.toHexString
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** The codec: data points of each type by the product config, and the frame's length field. */
class GizCommandParserTest {

    @Test
    fun dataPointsOfEachTypeEncodeAtTheirPositionsAndDecodeBack() {
        // action 01, flags over the 5 writable attrs, then their block: power (bit 0) + mode heat = 2
        // (bits 1-2), level, target_temp (25.5 + 20) / 0.5 = 91, pattern.
        val all = GizCommandParser.encodeWriteDataPoint(DATA_POINT_CONFIG,
            "power" to true, "mode" to "heat", "level" to 50, "target_temp" to 25.5, "pattern" to "a1b2c3d4").getOrThrow()
        assertEquals("011f" + "0532005ba1b2c3d4", all.toHexString())
        val one = GizCommandParser.encodeWriteDataPoint(DATA_POINT_CONFIG, "mode" to 1, "pattern" to byteArrayOf(1, 2)).getOrThrow()
        assertEquals("0112" + "0200000001020000", one.toHexString())

        assertEquals("027f", GizCommandParser.encodeReadDataPoint(DATA_POINT_CONFIG, null).getOrThrow().toHexString())
        val some = JsonArray().apply { add("temp"); add("overheat") }
        assertEquals("0260", GizCommandParser.encodeReadDataPoint(DATA_POINT_CONFIG, some).getOrThrow().toHexString())

        // A report (04) carries the whole block: temp raw 245 * 0.5 - 40, the alert apart.
        val report = Base64.getEncoder().encodeToString(("04" + "0532005ba1b2c3d4" + "00f5" + "01").hexToByteArray())
        assertEquals(JsonParser.parseString("""{"cmd": 147, "sn": 7, "alerts": {"overheat": true}, "faults": {},
            "data": {"power": true, "mode": 2, "level": 50, "target_temp": 25.5, "pattern": "a1b2c3d4", "temp": 82.5}}"""),
            GizCommandParser.decodeDataPoint(DATA_POINT_CONFIG, report, 7, 0x93).getOrThrow())
    }

    @Test
    fun theLengthCountsFlagCmdAndPayloadInSevenBitGroups() {
        assertEquals("00000003" + "03" + "000003", GizCommandParser.encodeRequestCommand(DiscoveryDeviceRequestCommand).getOrThrow().toHexString())
        // 3 + 2 + 200 = 205 needs two length bytes: 0x4d | more, then 1.
        val login = GizCommandParser.encodeRequestCommand(LoginDeviceRequestCommand("p".repeat(200))).getOrThrow()
        assertEquals("00000003" + "cd01" + "000008" + "00c8", login.copyOf(11).toHexString())
        assertEquals(4 + 2 + 205, login.size)
        val parsed = BaseParser().parse(login)
        assertEquals(listOf(205, 2, 8, 202), listOf(parsed.len, parsed.lenByteCount, parsed.cmd, parsed.content.size))

        // Bytes beyond the length are not the frame's; a frame shorter than its length, or a length
        // of more than 4 bytes, does not decode.
        val bind = "00000003" + "09" + "000007" + "0004" + "50415353"
        assertEquals("PASS", GizCommandParser.decodeResponseCommand((bind + "ffff").hexToByteArray(), BindDeviceResponseCommand::class.java).getOrThrow().passcode)
        assertSame(GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED,
            GizCommandParser.decodeResponseCommand(bind.dropLast(2).hexToByteArray(), BindDeviceResponseCommand::class.java).exceptionOrNull())
        assertSame(GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED,
            GizCommandParser.decodeResponseCommand("00000003808080808001000007".hexToByteArray(), BindDeviceResponseCommand::class.java).exceptionOrNull())
    }

    @Test
    fun aZeroSizeFieldKeepsWhatFollowsAndAnEmptyStringTakesItsTerminator() {
        assertEquals("0102", CommandPacker.packInt(7, 0).packBytes(1, 2).pack().toHexString())
        // 0x14: four 8-byte versions, an empty firmware id (its 00 alone), then the version "V1": 3 + 32 + 1 + 3 = 39.
        val info = "00000003" + "27" + "00" + "0014" + "00".repeat(32) + "00" + "563100"
        val decoded = GizCommandParser.decodeResponseCommand(info.hexToByteArray(), ReadDeviceInfoResponseCommand::class.java).getOrThrow()
        assertEquals("" to "V1", decoded.firmwareID to decoded.firmwareVersion)
    }
}
