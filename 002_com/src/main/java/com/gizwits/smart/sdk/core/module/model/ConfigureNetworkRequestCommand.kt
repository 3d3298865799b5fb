package com.gizwits.smart.sdk.core.module.model

import android.util.Base64

import com.google.gson.annotations.SerializedName

/**
 * Request for CONFIGURE_NETWORK; the SSID is sent as given, while the password is Base64-encoded.
 */
internal class ConfigureNetworkRequestCommand(
    apSsid: String,
    apPassword: String,
) : DeviceRequestCommand(DeviceCommandConstant.CONFIGURE_NETWORK) {
    // ssid
    @SerializedName("ssid")
    val ssid = apSsid

    // UTF-8 bytes of the password, Base64-encoded without line wrapping
    @SerializedName("password")
    val password = Base64.encodeToString(apPassword.toByteArray(), Base64.NO_WRAP)

}
