package com.gizwits.smart.sdk.parser

import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkRequestCommand
import com.google.gson.JsonObject

/**
 * Wi-Fi credentials for a module being provisioned. pack(ssid, password) is the configure-network
 * command 0x01 (ssid, password; acknowledged with 0x02). pack(ssid, password, sn, bssid) is command
 * 0x0100 (ssid, password, bssid, then sn in 4 bytes; acknowledged with 0x0101). Strings are a 2-byte
 * big-endian byte count and their bytes, in the frame BaseParser reads. QingKe modules take JSON.
 */
class WifiConfigParser {

    fun pack(ssid: String, password: String): ByteArray =
        GizCommandParser.encodeRequestCommand(ConfigureNetworkRequestCommand(ssid, password)).getOrThrow()

    fun pack(ssid: String, password: String, sn: Int, bssid: String): ByteArray =
        CommandPacker.packBytes(0x00, 0x00, 0x00, 0x03).packMutableLength().packInt(0, 1).packInt(0x0100, 2)
            .packMutableString(2, ssid).packMutableString(2, password).packMutableString(2, bssid).packInt(sn)
            .pack()

    /**
     * {"type": "wifi_config", "data": {ssid, password, bind_code, activation_url, user_token}} as
     * UTF-8; the module answers with {"type": "wifi_reply", "data": {error_code, describe}}.
     */
    fun qingKePack(ssid: String, password: String, bindCode: String, activationUrl: String, userToken: String): ByteArray {
        val data = JsonObject().apply {
            addProperty("ssid", ssid)
            addProperty("password", password)
            addProperty("bind_code", bindCode)
            addProperty("activation_url", activationUrl)
            addProperty("user_token", userToken)
        }
        return JsonObject().apply {
            addProperty("type", "wifi_config")
            add("data", data)
        }.toString().toByteArray()
    }
}
