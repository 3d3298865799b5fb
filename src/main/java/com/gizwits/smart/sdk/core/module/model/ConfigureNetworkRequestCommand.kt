/*
 * Builds the CONFIGURE_NETWORK (0x01) request with sn 0: the ssid goes as given, and the password
 * as its UTF-8 bytes in Base64 with no line breaks (NO_WRAP).
 */
package com.gizwits.smart.sdk.core.module.model

import android.util.Base64
import com.google.gson.annotations.SerializedName

internal class ConfigureNetworkRequestCommand(apSsid: String, apPassword: String) : DeviceRequestCommand(DeviceCommandConstant.CONFIGURE_NETWORK) {

    /**
     * 设备所要连接的AP ssid
     */
    @SerializedName("ssid")
    val ssid: String = apSsid

    /**
     * 设备所要连接的AP password
     * 密码需要进行base64编码
     */
    @SerializedName("password")
    val password: String = Base64.encodeToString(apPassword.toByteArray(), Base64.NO_WRAP)
}
