package com.gizwits.smart.sdk.mqtt

import com.gizwits.smart.sdk.extend.hexToByteArray
import com.gizwits.smart.sdk.mqtt.parser.SerBindParse
import com.gizwits.smart.sdk.mqtt.parser.SerOnlineParse
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The cloud's frames on ser2cli_res/<clientId>/...: 00 00 00 03 | length | flag | cmd | payload,
 * a string being a 2-byte big-endian length and its ASCII bytes.
 */
class SerParseTest {
    private fun ascii(text: String) = text.toByteArray(Charsets.US_ASCII).joinToString("") { "%02x".format(it) }

    @Test
    fun onlineFramesGiveMacPasscodeAndState() {
        // cmd 0x0092: mac, passcode, then 1 = online (any other byte is offline); length 0x1e = 3 + 27
        val frame = "00000003" + "1e" + "00" + "0092" + "000c" + ascii("c0ffee000001") + "000a" + ascii("PASSCODE01")
        val online = SerOnlineParse().parse((frame + "01").hexToByteArray())
        assertEquals(listOf(0x92, "c0ffee000001", "PASSCODE01", true), listOf(online.cmd, online.mac, online.passcode, online.isOnline))
        assertEquals(false, SerOnlineParse().parse((frame + "00").hexToByteArray()).isOnline)
    }

    @Test
    fun bindFramesGiveStateAndDid() {
        // cmd 0x010D: 1 = bound (any other byte is unbound), then the did; length 0x1d = 3 + 26
        val did = "ABCDEFGHIJKLMNOPQRSTUVW"
        val bound = SerBindParse().parse(("00000003" + "1d" + "00" + "010d" + "01" + "0017" + ascii(did)).hexToByteArray())
        assertEquals(listOf(0x010D, did, true), listOf(bound.cmd, bound.did, bound.isBind))
        assertEquals(false, SerBindParse().parse(("00000003" + "1d" + "00" + "010d" + "00" + "0017" + ascii(did)).hexToByteArray()).isBind)
    }
}
