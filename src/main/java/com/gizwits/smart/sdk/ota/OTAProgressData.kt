/*
 * Holds an OTA percentage and event, serialized by Gson under the keys shown.
 */
package com.gizwits.smart.sdk.ota

import com.google.gson.annotations.SerializedName

data class OTAProgressData(
    @field:SerializedName("percentage")
    var percentage: Int,

    @field:SerializedName("event")
    var event: OTAEvent
)
