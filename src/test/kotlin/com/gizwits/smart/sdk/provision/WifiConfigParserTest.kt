/*
 * Checks the exact bytes WifiConfigParser builds for the 0x0001 and 0x0100 credential frames, and
 * the JSON that qingKePack builds. The sn 0x81020304 has its high bit set, so as an Int it is
 * negative, yet it still packs as 81020304. A second test checks that GizConfigNotificationCenter
 * lets an observer remove itself during delivery without the remaining observer being skipped.
 */
package com.gizwits.smart.sdk.provision

import com.gizwits.smart.sdk.core.module.GizConfigNotificationCenter
import com.gizwits.smart.sdk.core.module.Observer
import com.gizwits.smart.sdk.extend.toHexString
import com.gizwits.smart.sdk.parser.WifiConfigParser
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test

/** The Wi-Fi credentials frames a module is given: 0x01, 0x0100 (with bssid and sn) and QingKe's JSON. */
class WifiConfigParserTest {

    /**
     * Hex of the text's bytes in the default charset. Every input here is ASCII, so the bytes
     * match on any platform.
     */
    private fun hex(text: String) = text.toByteArray().toHexString()

    @Test
    fun credentialsTravelAsLengthPrefixedStringsInTheirCommand() {
        // flag 00, cmd 0001, "Home" and "pa\u0000uid" (a password with the bind data appended): 3 + 6 + 8 = 17.
        assertEquals("00000003" + "11" + "00" + "0001" + "0004" + hex("Home") + "0006" + hex("pa\u0000uid"),
            WifiConfigParser().pack("Home", "pa\u0000uid").toHexString())
        // cmd 0100: ssid, password, bssid, then sn in 4 bytes big-endian: 3 + 6 + 4 + 14 + 4 = 31.
        assertEquals("00000003" + "1f" + "00" + "0100" + "0004" + hex("Home") + "0002" + hex("pw") + "000c" + hex("0a0b0cdd01ff") + "81020304",
            WifiConfigParser().pack("Home", "pw", 0x81020304.toInt(), "0a0b0cdd01ff").toHexString())
        // Compared as parsed JSON, so key order and spacing do not matter.
        assertEquals(JsonParser.parseString("""{"type": "wifi_config", "data": {"ssid": "Home", "password": "pw",
            "bind_code": "code", "activation_url": "https://a/b", "user_token": "token"}}"""),
            JsonParser.parseString(String(WifiConfigParser().qingKePack("Home", "pw", "code", "https://a/b", "token"))))
    }

    @Test
    fun anObserverMayLeaveWhileItIsNotified() {
        val notified = mutableListOf<String>()
        val leaving = object : Observer {
            // Removes itself from inside its own callback. This must neither throw nor keep the
            // next observer from being notified.
            override fun onNotification(name: String, data: Any?) { notified += "leaving"; GizConfigNotificationCenter.removeObserver(name, this) }
        }
        val staying = object : Observer {
            override fun onNotification(name: String, data: Any?) { notified += "staying" }
        }
        GizConfigNotificationCenter.addObserver("config", leaving)
        GizConfigNotificationCenter.addObserver("config", staying)
        GizConfigNotificationCenter.postNotification("config")
        GizConfigNotificationCenter.postNotification("config")
        // The first post reaches both observers and the second reaches only staying, giving three
        // entries.
        assertEquals(listOf("leaving", "staying", "staying"), notified)
    }
}
