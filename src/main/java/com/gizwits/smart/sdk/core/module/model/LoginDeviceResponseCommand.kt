/*
 * Login reply: loginResult stays -1 when absent, and only 0 counts as success; checkParameters
 * accepts any payload.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

internal class LoginDeviceResponseCommand : DeviceResponseCommand() {

    @SerializedName("loginResult")
    internal val loginResult = -1

    val isLoginSuccess: Boolean
        get() = loginResult == 0

    override fun checkParameters(): GizParseException? {
        return null
    }
}
