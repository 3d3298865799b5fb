package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

class BindDeviceResponseCommand : DeviceResponseCommand() {

    @SerializedName("passcode")
    val passcode: String = ""

    /**
     * A bind reply is only valid when it carries a non-empty passcode; otherwise parsing fails.
     */
    override fun checkParameters(): GizParseException? {
        // Gson may leave the field null despite its declared type
        if (passcode.isNullOrEmpty()) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        return null
    }

}
