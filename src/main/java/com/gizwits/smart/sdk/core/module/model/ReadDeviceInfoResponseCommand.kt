/*
 * Reply to READ_DEVICE_INFO listing the Wi-Fi and MCU hardware and software versions plus a
 * firmware ID and version; checkParameters accepts empty strings and fails only when a field is
 * null.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

internal class ReadDeviceInfoResponseCommand : DeviceResponseCommand() {

    @SerializedName("wifiHardVersion")
    val wifiHardVersion = ""

    @SerializedName("wifiSoftVersion")
    val wifiSoftVersion = ""

    @SerializedName("mcuHardVersion")
    val mcuHardVersion = ""

    @SerializedName("mcuSoftVersion")
    val mcuSoftVersion = ""

    /**
     * firmwareID and firmwareVersion read the wifiFirmwareID and wifiFirmwareVersion keys.
     */
    @SerializedName("wifiFirmwareID")
    val firmwareID = ""

    @SerializedName("wifiFirmwareVersion")
    val firmwareVersion = ""

    override fun checkParameters(): GizParseException? {
        // Null can only come from Gson writing a JSON null; a missing key keeps the empty default
        // and passes.
        if (wifiHardVersion == null) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        if (wifiSoftVersion == null) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        if (mcuHardVersion == null) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        if (mcuSoftVersion == null) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        if (firmwareID == null) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        if (firmwareVersion == null) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        return null
    }
}
