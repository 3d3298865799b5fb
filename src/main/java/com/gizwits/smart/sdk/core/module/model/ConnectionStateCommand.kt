/*
 * Online-state report from a module; checkParameters rejects it unless both mac and passcode are
 * non-empty, and any online value above 0 reads as online.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

class ConnectionStateCommand : DeviceStateCommand() {

    @SerializedName("mac")
    val mac = ""

    @SerializedName("passcode")
    val passcode = ""

    /**
     * 是否在线
     */
    @SerializedName("online")
    private var online = 0

    /**
     * 是否在线
     */
    val isOnline: Boolean
        get() = online > 0

    override fun checkParameters(): GizParseException? {
        // A mac missing from the JSON fails here, whether it was parsed as null or left empty.
        if (mac.isNullOrEmpty()) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        if (passcode.isNullOrEmpty()) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        return null
    }
}
