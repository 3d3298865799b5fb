/*
 * Discovery reply carrying did, productKey and mac; checkParameters tests them in that order and
 * returns GIZ_SDK_JSON_UNFORMAT_FAILED at the first null or empty one, or null when all three are
 * set.
 */
package com.gizwits.smart.sdk.core.module.model

import com.gizwits.smart.sdk.exception.GizParseException
import com.google.gson.annotations.SerializedName

class DiscoveryDeviceResponseCommand : DeviceResponseCommand() {

    /**
     * Read from the did key.
     */
    @SerializedName("did")
    val deviceId = ""

    @SerializedName("productKey")
    val productKey = ""

    @SerializedName("mac")
    val mac = ""

    override fun checkParameters(): GizParseException? {
        if (deviceId.isNullOrEmpty()) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        if (productKey.isNullOrEmpty()) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        if (mac.isNullOrEmpty()) {
            return GizParseException.GIZ_SDK_JSON_UNFORMAT_FAILED
        }
        return null
    }
}
