/*
 * Gson target for a decoded data point: a deviceType code plus optional normalData, neither
 * settable from outside.
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.annotations.SerializedName

class DecodedDataPoint {

    @SerializedName("deviceType")
    var deviceType: Int = 0
        private set

    @SerializedName("normalData")
    var normalData: DecodedNormalData? = null
        private set

}
