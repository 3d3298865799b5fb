/*
 * Reply to a data-point read holding the encoded data string; checkParameters rejects it when data
 * is null or empty.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

class ReadDataPointResponseCommand : DeviceResponseCommand() {

    @SerializedName("data")
    val data = ""

    override fun checkParameters(): GizParseException? {
        if (data.isNullOrEmpty()) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        return null
    }
}
