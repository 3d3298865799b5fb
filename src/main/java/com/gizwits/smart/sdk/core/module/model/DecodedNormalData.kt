/*
 * Gson target for decoded data-point sections, each a raw JsonObject left null when its key is
 * absent; extraData reads the extData key.
 */
package com.gizwits.smart.sdk.core.module.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class DecodedNormalData {

    @SerializedName("data")
    var data: JsonObject? = null
        private set

    @SerializedName("faults")
    var faults: JsonObject? = null
        private set

    @SerializedName("alerts")
    var alerts: JsonObject? = null
        private set

    @SerializedName("enumData")
    var enumData: JsonObject? = null
        private set

    @SerializedName("extData")
    var extraData: JsonObject? = null
        private set

    /**
     * Keeps its empty default when the key is absent.
     */
    @SerializedName("binary")
    val binary = ""

}
